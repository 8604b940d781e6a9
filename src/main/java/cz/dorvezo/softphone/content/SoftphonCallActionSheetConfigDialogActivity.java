package cz.dorvezo.softphone.content;

import cz.dorvezo.content.CallActionSheetConfigDialogActivity;

/**
 * The softphone's screen of the engine's call action sheet (the name is the one the engine's app
 * interface starts).
 */
public class SoftphonCallActionSheetConfigDialogActivity extends CallActionSheetConfigDialogActivity {
}
