// Stand-in for the maker's framework kairo.*: the base of things shown on screen.
package kairo.android.ui;

/** The project only creates one (BootForm loads the class early); it has no members of its own. */
public class Component
{
}
