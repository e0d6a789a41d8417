package app.shop;

/** The name the play screen gives ShopScreen's dialogs. */
public final class Message extends ShopScreen
{

    public Message(int kind)
    {
        super(kind);
    }

}
