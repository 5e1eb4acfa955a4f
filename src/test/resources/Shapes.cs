namespace Acme.Shapes {
  public interface IShape { double Area(); string Name { get; } }
  public abstract class Shape : IShape {
    protected Shape(string name) { this.name = name; }
    private string name;
    public string Name { get { return name; } }
    public abstract double Area();
    public static int Count;
    public const int Max = 10;
  }
  public sealed class Circle : Shape {
    public Circle(double r) : base("circle") { R = r; }
    public double R;
    public override double Area() { return 3.14 * R * R; }
    public int[] Sizes(ref int a, out long b, params string[] rest) { b = 0; return null; }
    public class Inner { public void Go() {} }
  }
  public struct Point { public readonly int X; public Point(int x) { X = x; } }
  public enum Color { Red, Green = 5 }
  public class Box<T> { public T Value; public U Map<U>(System.Func<T, U> f) { return f(Value); } }
  internal class Hidden {}
}
public class Program { public static void Main(string[] args) {} }
