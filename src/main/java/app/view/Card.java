package app.view;

/**
 * The view objects the forms share: the one widget set drawn on the screen and the handler that
 * turns touches on it into input.
 */
public final class Card
{

    public static Widgets widgets = new Widgets();
    public static InputHandler inputHandler = new InputHandler();

}
