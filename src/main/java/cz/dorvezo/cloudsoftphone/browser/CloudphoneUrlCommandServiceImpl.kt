package cz.dorvezo.cloudsoftphone.browser

import cz.dorvezo.browser.GuiUrlCommandServiceImpl

/**
 * Cloudphone binding of the [cz.dorvezo.browser.UrlCommandService]: it runs the `app://` commands
 * of [GuiUrlCommandServiceImpl].
 */
class CloudphoneUrlCommandServiceImpl : GuiUrlCommandServiceImpl()
