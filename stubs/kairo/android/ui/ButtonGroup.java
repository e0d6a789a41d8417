// Stand-in for the maker's framework kairo.*: a group of buttons (the project only declares one).
package kairo.android.ui;

public class ButtonGroup
{
}
