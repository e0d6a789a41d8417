// Stand-in for the maker's framework kairo.*: application facts and HTTP requests.
package kairo.android.platform;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import kairo.android.ui.IApplication;
import kairo.android.util.StreamUtil;

public class Platform
{
    /** Path of the application's package file, null before IApplication.init. */
    public static String getPackagePath()
    {
        Context context = IApplication.getInstance().getContext();
        return context == null ? null : context.getPackageCodePath();
    }

    /** The application's version name ("" when unknown). */
    public static String getVersion()
    {
        Context context = IApplication.getInstance().getContext();
        try
        {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /** -1 before IApplication.init, 0 while in the foreground, 1 in the background. */
    public static int getState()
    {
        IApplication app = IApplication.getInstance();
        if(app.getContext() == null)
            return -1;
        return app.isForeground() ? 0 : 1;
    }

    /**
     * Sends a GET (post false) or a POST of body to url and returns the reply's bytes; a reply
     * status other than 2xx throws PlatformException.
     */
    public static byte[] request(String url, byte[] body, boolean post) throws IOException
    {
        HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
        try
        {
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            http.setRequestMethod(post ? "POST" : "GET");
            if(post)
            {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = http.getOutputStream();
                out.write(body == null ? new byte[0] : body);
                out.close();
            }
            int status = http.getResponseCode();
            if(status / 100 != 2)
                throw new PlatformException("HTTP " + status + " for " + url);
            InputStream in = http.getInputStream();
            try
            {
                return StreamUtil.readAll(in);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            http.disconnect();
        }
    }
}
