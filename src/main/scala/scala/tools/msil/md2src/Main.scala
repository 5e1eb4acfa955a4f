/*
 * Loads a .NET assembly given on the command line and writes Scala source for its exported types
 * into the assembly's folder, one file per namespace. main checks that the assembly and mscorlib
 * load, calls builtins.init and then writeOneFilePerPackage. For each package, that method sets
 * the shared AsSourceFolder.mdRedu.currPackage, rewrites the package's types into a tile and
 * prints the tile to a file. Both phases run inside trackDuration, which adds elapsed milliseconds
 * to two mutable counters that main reports at the end.
 */
package scala.tools.msil
package md2src

import ch.epfl.lamp.compiler.msil.Assembly
import scala.tools.unparse._
import scala.tools.unparse.TileOps._
import java.io.File

object Main extends MDAsSource {

  /**
   * Totals build up across every package written, through billToRewriting and
   * billToPrettyPrinting.
   */
  var accTimeRewriteMs    = 0L  // total time to rewrite MD data into Scala data
  var accTimePrettyPrintMs = 0L // total time to pretty print generated Scala data

  private val billToRewriting: Long=>Unit = elapsedMs => { accTimeRewriteMs += elapsedMs }
  private val billToPrettyPrinting: Long=>Unit = elapsedMs => { accTimePrettyPrintMs += elapsedMs }

  def usageAndExit() {
    Console.println("usage: scala.tools.msil.md2src.Main <assembly-file>")
    System.exit(-1)
  }

  def main(args: Array[String]) {
    val startTimeGenOutput = System.currentTimeMillis
    if(args.isEmpty) { usageAndExit() }
    val assemblyFileName     = args(0)
    val assem: Assembly = Assembly.LoadFrom(assemblyFileName)
    // Assembly.LoadFrom returns null when the file can't be loaded, which is handled like a
    // missing argument.
    if(assem eq null) { usageAndExit() }

    // mscorlib.dll must be found in the same folder as the assembly
    val f = assem.getFile
    val mscorlib = Assembly.LoadFrom(f.getParentFile, "mscorlib")
    if (mscorlib eq null) {
      Console.println("mscorlib.dll not found in folder "+ f.getParentFile)
      System.exit(-1)
    }

    builtins.init
    writeOneFilePerPackage(assem)

    Console.println("[md2src] time to prepare output: " + hhmmss(accTimeRewriteMs))
    Console.println("[md2src] time to serialize:      " + hhmmss(accTimePrettyPrintMs))
    Console.println("[md2src] wall-clock time:        " + hhmmss(System.currentTimeMillis - startTimeGenOutput))

  }

  private def writeSingleFile(assem: Assembly) {
    val f = assem.getFile
    // The output name swaps the extension, so "Foo.dll" gives "Foo.scala" in the same folder.
    val fname  = f.getName.substring(0, f.getName.lastIndexOf('.')) + ".scala"
    val outputFile = new File(f.getParentFile, fname)

    // Scala source code for the .NET assembly

    val outputTile = trackDuration(billToRewriting) { // rewriting
      AsSourceFolder.xform(assem)
    }

    /////////////////////////////////////////////////////////// TODO remove hack
    val importAux = new StrTile("import auxPackage.auxiliary._")
    val hack = column(importAux, Blank, outputTile)
    ///////////////////////////////////////////////////////////

    trackDuration(billToPrettyPrinting) { // printing
      TilePrinter.writeTo(hack, outputFile)
    }
  }

  private def writeOneFilePerPackage(assem: Assembly) {
    val folder = assem.getFile.getParentFile
    // Only types that mdRedu.IsExported accepts are kept, gathered from every module of the
    // assembly.
    val typs = assem.GetModules.toList flatMap (m => m.GetTypes.toList filter AsSourceFolder.mdRedu.IsExported)

    val nonNestedTypes = typs filterNot (t => t.IsNestedType)
    // types outside any namespace are grouped under the empty package name
    val groups = nonNestedTypes groupBy { t =>
      // "System.Collections.ArrayList" groups under "System.Collections"; a name without a dot
      // goes under "".
      val lastDot = t.FullName.lastIndexOf('.')
      if (lastDot == -1) "" else t.FullName.substring(0, lastDot)
    }

    for ((pname, pkgTypes) <- groups) {
      // The empty package falls back to the assembly's file name with its extension, so "Foo.dll"
      // gives "Foo.dll.scala" or a suffixed variant.
      val outputFile = getFileNotInUse(folder, if(pname != "") pname else assem.getFile.getName)
      val currPackage = if(pname == "") "" else (pname + ".")
      // This shared field is assigned before PackageContents runs, so each rewrite sees its own
      // package prefix with a trailing dot, or "" for no namespace.
      AsSourceFolder.mdRedu.currPackage = currPackage
      val outputTile = trackDuration(billToRewriting) { // rewriting
        AsSourceFolder.PackageContents(currPackage, pkgTypes, false)
      }

      // Only a named package is wrapped in "package p {" ... "}"; for the empty package both tiles
      // are EmptyTile.
      val (openPack, closePack) = if(pname == "") (EmptyTile, EmptyTile) else (new StrTile("package "+pname) ~ Blank ~ LBrace, RBrace)

      /////////////////////////////////////////////////////////// TODO remove hack
      val headers = List(
        comment("assembly: " + assem.FullName),
        comment("location: " + assem.getFile.getPath),
        new StrTile("import auxPackage.auxiliary._"),
        openPack,
        outputTile,
        closePack
      )
      val hack = column(blankSep(headers))
      ///////////////////////////////////////////////////////////

      trackDuration(billToPrettyPrinting) { // printing
        TilePrinter.writeTo(hack, outputFile)
      }
    }
  }

  /**
   * Returns the first name not already on disk: if "System.scala" exists, it tries
   * "System_1.scala", then "System_2.scala", and so on.
   */
  private def getFileNotInUse(folder: File, name0: String): File = {
    var name = name0
    var file: File = null
    var counter = 0

    do {
      file = new File(folder, name + ".scala")
      counter += 1
      // Suffixes are always built from name0, so they replace each other instead of piling up as
      // "_1_2".
      name = name0 + "_" + counter
    } while(file.exists())

    file
  }

  private def writeOneFilePerType(assem: Assembly) {
    val folder = assem.getFile.getParentFile
    val typs = assem.GetModules.toList flatMap (m => m.GetTypes.toList filter AsSourceFolder.mdRedu.IsExported)

    for (t <- typs) {
      // Scala source code for the .NET assembly
      val outputFile = new File(folder, t.FullName + ".scala")

      val lastDot = t.FullName.lastIndexOf('.')
      val pname = if (lastDot == -1) "" else t.FullName.substring(0, lastDot)

      // As in the per-package writer, the prefix must be set before TypeDef rewrites the type.
      AsSourceFolder.mdRedu.currPackage = if (lastDot == -1) "" else pname + "."

      val outputTile = trackDuration(billToRewriting) { // rewriting
        AsSourceFolder.TypeDef(t)
      }

      val header = if (lastDot == -1) EmptyTile else new StrTile("package "+pname)

      /////////////////////////////////////////////////////////// TODO remove hack
      val importAux = new StrTile("import auxPackage.auxiliary._")
      val hack = column(blankSep(List(importAux, header,  outputTile)))
      ///////////////////////////////////////////////////////////

      trackDuration(billToPrettyPrinting) { // printing
        TilePrinter.writeTo(hack, outputFile)
      }
    }
  }

  ////////////////////////////////////////////////////////// measuring time

  private def hhmmss(milliseconds: Long) = {
    val seconds = milliseconds/1000 % 60
    // Minutes aren't wrapped at 60: 125000 ms gives minutes 2 and seconds 5, printed as " 2 min,
    // 5 sec".
    val minutes = milliseconds/1000 / 60
    "%2d min, %2d sec".format(minutes, seconds)
  }

  /**
   * Runs action once and returns its value; the finally block bills the elapsed time even when
   * action throws.
   */
  private def trackDuration[T](updateAccumulated: Long=>Unit)(action: =>T): T = {
    val startTime = System.currentTimeMillis
    try {
      action
    } finally {
      val delta = System.currentTimeMillis - startTime
      updateAccumulated(delta)
    }
  }
}
