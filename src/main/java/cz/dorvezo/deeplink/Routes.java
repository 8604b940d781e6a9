/*
 * Collects string constants for deeplink routing. The ROUTER_ACTION values are intent actions used
 * between router components, and the ALIAS values name activity aliases that receive routed
 * intents.
 */
package cz.dorvezo.deeplink;

public interface Routes {
    /**
     * Route intents to components
     */
    String ROUTER_ACTION_PROVISIONING = "cz.dorvezo.softphone.ROUTER_PROVISIONING";
    /**
     * GuiSoftphoneDeeplinkDispatcherServiceImpl uses this value both as the intent action and as
     * the extra key for the number and dial action.
     */
    String ROUTER_ACTION_PHONE = "cz.dorvezo.softphone.ROUTER_PHONE";
    String ROUTER_ACTION_MESSAGE = "cz.dorvezo.softphone.ROUTER_MESSAGE";
    String ROUTER_ACTION_COMMAND = "cz.dorvezo.softphone.ROUTER_COMMAND";
    String ROUTER_ACTION_CLOUD_ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";
    String ROUTER_ACTION_MALFORMED = "cz.dorvezo.softphone.ROUTER_MALFORMED";

    /**
     * Alias to activities that handle router intents.
     */
    String ALIAS_ROUTE_CALLS = "cz.dorvezo.softphone.DialAlias";
    /**
     * The alias names span both the softphone and cloudsoftphone namespaces, so an alias must be
     * looked up under its exact string.
     */
    String ALIAS_ROUTE_CLOUDPHONE_PROV = "cz.dorvezo.cloudsoftphone.LoginAlias";
    String ALIAS_ROUTE_GROUNDWIRE_PROV = "cz.dorvezo.softphone.ProcessUrlAlias";
    String ALIAS_ROUTE_CSCOMMAND = "cz.dorvezo.cloudsoftphone.UrlCommandAlias";
    String ALIAS_MEDIA = "cz.dorvezo.softphone.message.MediaAlias";
}
