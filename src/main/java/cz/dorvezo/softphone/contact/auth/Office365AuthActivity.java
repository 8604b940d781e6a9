/*
 * Office 365 flavour of the source authorization screen: the chosen result is written to the
 * shared GUI context, either as the received authorization code or by switching the login prompt
 * off, and when Chime conferencing is enabled the Office 365 calendar is also signed out whenever
 * the source ends up unauthorized.
 */
package cz.dorvezo.softphone.contact.auth;

import android.os.Bundle;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProvider;
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders;
import cz.dorvezo.softphone.chime.calendar.data.CalendarType;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class Office365AuthActivity extends SourceAuthActivity
{
    /**
     * Stays null unless Chime conferencing was enabled at creation, which is why the sign-out path
     * checks it.
     */
    private ChimeCalendarProvider calendarProvider;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The base onCreate may already have finished the activity; returning then skips creating
        // the provider and showing the dialog.
        if( isFinishing() )
            return;
        if( ConferencingUtil.isChimeConferencingEnabled( this ) )
            calendarProvider = ChimeCalendarProviders.Companion.createProviderInterface( this );
        showConfirmationDialog( R.string.office365_authentication_confirmation );
    }

    @Override
    protected void setAuthorizationCode( String authorizationCode )
    {
        SoftphoneGuiContext.instance().office365AuthorizationCode.set( authorizationCode );
    }

    @Override
    protected void cancelAuth()
    {
        // Cancelling stores no code; it only stops further login prompts.
        SoftphoneGuiContext.instance().office365AskForLogin.set( false );
    }

    @Override
    protected int getErrorMessage()
    {
        return R.string.office365_url_error;
    }

    @Override
    protected void signOutIfNotAuthorized()
    {
        super.signOutIfNotAuthorized();
        // The calendar sign-out runs after the base sign-out, and only while the source is still
        // unauthorized and a provider exists.
        if( !isAuthorized() && calendarProvider != null )
            calendarProvider.signOutCalendar( CalendarType.OFFICE_365 );
    }

    @Override
    protected ContactSource getContactSource()
    {
        return ContactSource.OFFICE365;
    }
}
