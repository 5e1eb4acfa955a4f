/*
 * Checks the tool end to end. A C# source is compiled into a library, mscorlib is copied beside
 * it, and Main is run twice on that library. After the first run, the files are compared with the
 * expected Scala declarations: one file per namespace, plus one named after the library for types
 * without a namespace. The second run must leave those files in place and write suffixed copies
 * with the same text.
 */
package scala.tools.msil
package md2src

import java.io.File
import java.nio.file.{Files, Paths}
import org.junit.Assert._
import org.junit.Test
import scala.sys.process._

class MainTest {
  /**
   * A fresh temporary directory is made for each test instance, so leftover files cannot make the
   * first run write suffixed names.
   */
  val dir = Files.createTempDirectory("md2src").toFile
  val dll = new File(dir, "Shapes.dll")
  def read(name: String) = new String(Files.readAllBytes(new File(dir, name).toPath), "UTF-8")

  @Test def writesOneFilePerPackageWithoutOverwriting(): Unit = {
    val source = new File(getClass.getResource("/Shapes.cs").toURI).getPath
    assertEquals(0, Seq("mcs", "-target:library", "-out:" + dll, source).!)
    Files.copy(Paths.get("/usr/lib/mono/4.5/mscorlib.dll"), dir.toPath.resolve("mscorlib.dll"))
    Main.main(Array(dll.getPath))

    val header = "// assembly: Shapes, Version=0.0.0.0\n\n// location: " + dll.getPath + "\n\nimport auxPackage.auxiliary._\n\n"
    // Enum values are static fields, so Color's values appear in its companion object.
    assertEquals(header + """package Acme.Shapes {

trait IShape {
  def Area(): Double
  def get_Name(): String
}

abstract class Shape extends AnyRef with IShape {
  protected def this(name: String)
  def get_Name(): String
  def Area(): Double
}

object Shape {
  var Count: Int
  val Max: Int
}

final class Circle extends Shape with IShape {
  def this(r: Double)
  var R: Double
  def Area(): Double
  def Sizes(a: Int, b: Long, rest: Array[String]): Array[Int]
}

object Circle {
  class Inner extends AnyRef {
    def this()
    def Go(): Unit
  }
}

final class Point extends System.ValueType {
  def this(x: Int)
  val X: Int
}

final class Color extends System.Enum with System.IComparable with System.IFormattable with System.IConvertible {
}

object Color {
  val Red: Color
  val Green: Color
}

class Box[T] extends AnyRef {
  def this()
  var Value: T
  def Map[U](f: System.Func[T, U]): U
}

}
""", read("Acme.Shapes.scala"))
    // Program has no namespace, so it lands in the file named after the library. Its static Main
    // goes into the companion object.
    assertEquals(header + "class Program extends AnyRef {\n  def this()\n}\n\nobject Program {\n  def Main(args: Array[String]): Unit\n}\n",
      read("Shapes.dll.scala"))

    // This second run must keep both earlier files and add copies ending in _1.
    Main.main(Array(dll.getPath))
    assertEquals(read("Acme.Shapes.scala"), read("Acme.Shapes_1.scala"))
    assertEquals(read("Shapes.dll.scala"), read("Shapes.dll_1.scala"))
  }
}
