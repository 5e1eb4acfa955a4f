package scala.tools.msil
package md2src

import ch.epfl.lamp.compiler.msil._
import scala.tools.unparse._
import scala.tools.unparse.TileOps._

/** Renders an assembly's public types as Scala declarations. */
trait MDAsSource {

  object AsSourceFolder {

    /** The shared rewriter: which types are written, and how a type is named where it is used. */
    object mdRedu {
      /** "" or the namespace being written with a trailing dot, dropped from the names of its types. */
      var currPackage = ""

      def IsExported(t: Type): Boolean = t.IsPublic || t.IsNestedPublic

      /** t's name where used in a member of owner, or in method m, whose generic parameters it may name. */
      def typeName(t: Type, owner: Type, m: MethodBase): String = t match {
        case v: Type.TMVarUsage => (if (v.isTVar) owner.getSortedTVars else m.getSortedMVars)(v.Number).Name
        case c: ConstructedType =>
          typeName(c.instantiatedType, owner, m) + c.typeArgs.map(typeName(_, owner, m)).mkString("[", ", ", "]")
        case _ if builtins.scalaName contains t => builtins.scalaName(t)
        case _ if t.IsArray => "Array[" + typeName(t.GetElementType, owner, m) + "]"
        case _ if t.IsByRef || t.IsPointer => typeName(t.GetElementType, owner, m)
        case _ => simpleName(t.FullName).replace('+', '.').stripPrefix(currPackage)
      }

      /** Drops the arity suffix: Box`1 is Box. */
      def simpleName(name: String) = name.replaceAll("`\\d+", "")
    }

    import mdRedu.{typeName, simpleName}

    private def typeParams(ps: Array[GenericParamAndConstraints]) =
      if (ps.isEmpty) "" else ps.map(_.Name).mkString("[", ", ", "]")

    /**
     * The class or trait with the members that t itself declares, public or protected; its static members
     * and exported nested types go into a companion object, when there are any.
     */
    def TypeDef(t: Type): Tile = {
      def params(m: MethodBase) = m.GetParameters.map(p => p.Name + ": " + typeName(p.ParameterType, t, m)).mkString("(", ", ", ")")
      // (static, line), or nothing when the member is neither public nor protected
      def member(public: Boolean, family: Boolean, static: Boolean, decl: String) =
        if (public || family) List((static, new StrTile((if (public) "" else "protected ") + decl))) else Nil
      val members =
        t.getConstructors.toList.flatMap(c =>
          member(c.IsPublic, c.IsFamily || c.IsFamilyOrAssembly, c.IsStatic, "def this" + params(c))) :::
        t.getFields.toList.filterNot(_.IsSpecialName).flatMap(f =>
          member(f.IsPublic, f.IsFamily || f.IsFamilyOrAssembly, f.IsStatic,
            (if (f.IsInitOnly || f.IsLiteral) "val " else "var ") + f.Name + ": " + typeName(f.FieldType, t, null))) :::
        t.getMethods.toList.flatMap(m =>
          member(m.IsPublic, m.IsFamily || m.IsFamilyOrAssembly, m.IsStatic,
            "def " + m.Name + typeParams(m.getSortedMVars) + params(m) + ": " + typeName(m.ReturnType, t, m)))
      val (statics, instance) = members partition (_._1)

      val kind = if (t.IsInterface) "trait" else if (t.IsAbstract) "abstract class" else if (t.IsSealed) "final class" else "class"
      val parents = (Option(t.BaseType).toList ++ t.GetInterfaces) map (typeName(_, t, null))
      val name = simpleName(t.Name)
      val classDef = block(kind + " " + name + typeParams(t.getSortedTVars) +
        (if (parents.isEmpty) "" else parents.mkString(" extends ", " with ", "")), instance map (_._2))

      val companion = (statics map (_._2)) ::: (t.getNestedTypes.toList filter mdRedu.IsExported map TypeDef)
      if (companion.isEmpty) classDef else column(classDef, Blank, block("object " + name, companion))
    }

    /** The types' definitions, inside `package Ns { }` when asked for and the package has a name. */
    def PackageContents(currPackage: String, types: List[Type], withPackageClause: Boolean): Tile = {
      mdRedu.currPackage = currPackage
      val defs = column(blankSep(types map TypeDef))
      if (!withPackageClause || currPackage == "") defs
      else column(blankSep(List(new StrTile("package " + currPackage.init) ~ Blank ~ LBrace, defs, RBrace)))
    }

    /** The whole assembly: its public top-level types, a package clause for each namespace. */
    def xform(assem: Assembly): Tile = {
      val types = assem.GetModules.toList flatMap (_.GetTypes.toList) filter (_.IsPublic)
      column(blankSep(types.map(_.Namespace).distinct map (ns =>
        PackageContents(if (ns == "") "" else ns + ".", types filter (_.Namespace == ns), true))))
    }
  }
}
