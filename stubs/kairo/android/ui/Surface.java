// Stand-in for the maker's framework kairo.*: a drawing surface (the project only declares one).
package kairo.android.ui;

public class Surface
{
}
