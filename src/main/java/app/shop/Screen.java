package app.shop;

/** The name parts of the game give ScreenSize. */
public final class Screen extends ScreenSize
{

    private Screen()
    {
    }

}
