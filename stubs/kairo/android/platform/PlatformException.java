// Stand-in for the maker's framework kairo.*: a failure of the platform services.
package kairo.android.platform;

public class PlatformException extends RuntimeException
{
    public PlatformException(String message)
    {
        super(message);
    }
}
