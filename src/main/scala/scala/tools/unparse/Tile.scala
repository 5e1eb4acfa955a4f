package scala.tools.unparse

import java.io.{File, PrintWriter}

/** A block of text lines. */
class Tile(val lines: List[String]) {
  /** that's first line continues this tile's last line. */
  def ~(that: Tile): Tile =
    if (lines.isEmpty) that
    else if (that.lines.isEmpty) this
    else new Tile(lines.init ::: (lines.last + that.lines.head) :: that.lines.tail)
}

class StrTile(s: String) extends Tile(List(s))
object EmptyTile extends Tile(Nil)
/** A space inside a line; in a column, a line that the printer trims to an empty one. */
object Blank extends StrTile(" ")
object LBrace extends StrTile("{")
object RBrace extends StrTile("}")

object TileOps {
  def column(tiles: Tile*): Tile = column(tiles.toList)
  def column(tiles: List[Tile]): Tile = new Tile(tiles flatMap (_.lines))
  /** The non-empty tiles, with a Blank between each two. */
  def blankSep(tiles: List[Tile]): List[Tile] = tiles filter (_.lines.nonEmpty) flatMap (List(Blank, _)) drop 1
  def comment(s: String): Tile = new StrTile("// " + s)
  /** `header {`, the body indented, `}` */
  def block(header: String, body: List[Tile]): Tile =
    column(new StrTile(header) ~ Blank ~ LBrace, new Tile(column(body).lines map ("  " + _)), RBrace)
}

object TilePrinter {
  def writeTo(tile: Tile, file: File): Unit = {
    val out = new PrintWriter(file, "UTF-8")
    try tile.lines foreach (line => out.println(line.replaceAll("\\s+$", "")))
    finally out.close()
  }
}
