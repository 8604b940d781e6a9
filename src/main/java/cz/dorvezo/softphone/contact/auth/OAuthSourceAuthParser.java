/*
 * Wraps one URL string as a parsed Uri and reads the OAuth parameters redirect_uri and code from
 * its query string. It reports whether each is present and returns its value. Instances come only
 * from parse, which throws on a null string.
 */
package cz.dorvezo.softphone.contact.auth;

import android.net.Uri;
import android.text.TextUtils;

public class OAuthSourceAuthParser implements SourceAuthParser
{
    public static final String KEY_REDIRECT_URI = "redirect_uri";
    public static final String KEY_AUTHORIZATION_CODE = "code";

    private final Uri mUri;

    private OAuthSourceAuthParser( String url )
    {
        if( url == null )
            throw new NullPointerException( "Url is null" );

        mUri = Uri.parse( url );
    }

    public static SourceAuthParser parse( String url )
    {
        return new OAuthSourceAuthParser( url );
    }

    @Override
    public boolean hasRedirectUri()
    {
        // TextUtils.isEmpty treats a missing parameter (null) and an empty value such as
        // redirect_uri= the same, so both count as absent.
        return !TextUtils.isEmpty( mUri.getQueryParameter( KEY_REDIRECT_URI ) );
    }

    @Override
    public boolean hasAuthorizationCode()
    {
        return !TextUtils.isEmpty( mUri.getQueryParameter( KEY_AUTHORIZATION_CODE ) );
    }

    @Override
    public Uri getUri()
    {
        return mUri;
    }

    @Override
    public Uri getRedirectUri()
    {
        return Uri.parse( mUri.getQueryParameter( KEY_REDIRECT_URI ) );
    }

    @Override
    public String getAuthorizationCode()
    {
        return mUri.getQueryParameter( KEY_AUTHORIZATION_CODE );
    }
}
