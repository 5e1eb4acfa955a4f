package scala.tools.msil
package md2src

import ch.epfl.lamp.compiler.msil.{Assembly, Type}

/** The Scala names of mscorlib's types that have one. */
object builtins {
  var scalaName = Map[Type, String]()

  /** Called once mscorlib is loaded; the reader takes mscorlib once a JVM, so later runs keep the first. */
  def init: Unit = if (scalaName.isEmpty) {
    val mscorlib = Assembly.assemblies.get("mscorlib").asInstanceOf[Assembly]
    // without it the reader takes interfaces for value types
    Type.initMSCORLIB(mscorlib)
    scalaName = Map("Object" -> "AnyRef", "String" -> "String", "Void" -> "Unit", "Boolean" -> "Boolean",
      "Char" -> "Char", "SByte" -> "Byte", "Int16" -> "Short", "Int32" -> "Int", "Int64" -> "Long",
      "Single" -> "Float", "Double" -> "Double") map { case (n, s) => mscorlib.GetType("System." + n) -> s }
  }
}
