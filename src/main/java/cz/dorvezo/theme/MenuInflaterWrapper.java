/*
 * Inflates a menu through the wrapped platform inflater, then reopens the same menu XML and walks
 * it alongside the inflated items. For each item it reads the title and condensed title again
 * through this wrapper's context and sets them on the item. inflate drives parseMenu, which calls
 * itself on each nested menu tag and passes in the submenu of the item just visited. Items are
 * found by counting item tags in document order, so the XML and the inflated menu have to line up
 * one to one. Parser and IO errors are rethrown as InflateException.
 */
package cz.dorvezo.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import cz.dorvezo.gui.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This wraps platform's MenuInflater and applies styles as per the app Theme.
 *
 */
public class MenuInflaterWrapper extends MenuInflater
{
    /**
     * Builds the items; this class only adjusts their titles afterwards.
     */
    private final MenuInflater mMenuInflater;
    private final Context mContext;

    public MenuInflaterWrapper(Context context, MenuInflater inflater)
    {
        super(context);
        mContext = context;
        mMenuInflater = inflater;
    }

    @Override
    public void inflate(int menuRes, Menu menu)
    {
        // The items must already exist before the walk, because parseMenu looks them up by index
        // and never creates them.
        mMenuInflater.inflate(menuRes, menu);
        try (XmlResourceParser res = mContext.getResources().getLayout(menuRes)) {
            // The attribute set reads from the live parser, so obtainStyledAttributes later sees
            // whichever tag the parser is on at that moment.
            AttributeSet attrs = Xml.asAttributeSet(res);
            parseMenu(res, attrs, menu);
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Error inflating menu XML", e);
        }
    }

    private static final String XML_MENU = "menu";
    private static final String XML_ITEM = "item";

    /**
     * Walks the menu XML and re-applies titles of the already inflated items
     * through this inflater's context.
     */
    private void parseMenu(XmlPullParser parser, AttributeSet attrs, Menu menu) throws XmlPullParserException, IOException
    {
        // Get the menu tag out of the way, so it doesn't confuse the rest of the code.
        int eventType = parser.getEventType();
        // Skips events up to the first start tag, which must be menu or a RuntimeException is
        // thrown; after the break, eventType holds the event that follows the menu start tag. A
        // recursive call enters while already on its nested menu tag and steps past it here.
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(XML_MENU)) {
                    // Go to next tag.
                    eventType = parser.next();
                    break;
                }
                
                throw new RuntimeException("Expecting menu, got " + name);
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // Set by the first menu end tag at this level; nested menus consume their own end tags in
        // the recursive call, so the tag seen here is the matching one.
        boolean reachedEndOfMenu = false;
        // While set, start tags are ignored until an end tag with the remembered name arrives.
        boolean lookingForEndOfUnknownTag = false;
        String unknownTagName = null;
        // Counts item tags at this level; the third item tag reads getItem(2). Group tags are
        // walked through, so items inside a group continue the same count.
        int menuIndex = 0;

        // This loop processes the menu content until the menu end tag
        do {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                // Throw in this case since it should be well formed
                throw new RuntimeException("Unexpected end of document");
            }
            
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (lookingForEndOfUnknownTag) {
                        break;
                    }
                    
                    String tagName = parser.getName();
                     
                    if (tagName.equals(XML_ITEM)) {                        
                        // Inflate the item using our theme inflater.
                        MenuItem item = menu.getItem(menuIndex++);
                        final TypedArray array = mContext.obtainStyledAttributes(attrs, R.styleable.MenuItem);
                        // getResourceId returns -1 unless the title is a resource reference, so a
                        // literal title is left as the inflater set it.
                        final int titleRes = array.getResourceId(R.styleable.MenuItem_android_title, -1);
                        if (titleRes != -1) {
                            item.setTitle(mContext.getString(titleRes));
                        }
                        
                        final int titleCondensedRes = array.getResourceId(R.styleable.MenuItem_android_titleCondensed, -1);
                        if (titleCondensedRes != -1) {
                            item.setTitleCondensed(mContext.getString(titleCondensedRes));
                        }
                        // The TypedArray is recycled once both ids are read.
                        array.recycle();
                    } else if (tagName.equals(XML_MENU)) {
                        // A menu start tag denotes a submenu for the enclosing item
                        SubMenu subMenu = menu.getItem(menuIndex - 1).getSubMenu();
                        // The submenu belongs to the item just counted, hence menuIndex - 1. The
                        // recursion consumes everything up to and including the submenu's end tag
                        // before this loop continues.
                        parseMenu(parser, attrs, subMenu);
                    } else if (!tagName.equals("group")) {
                        // Any tag other than item, menu or group is skipped along with its
                        // content.
                        lookingForEndOfUnknownTag = true;
                        unknownTagName = tagName;
                    }
                    break;
                }
                    
                case XmlPullParser.END_TAG:
                    String name = parser.getName();
                    // Closing a skipped tag takes priority over the menu check, so a skipped tag's
                    // end never ends the menu.
                    if (lookingForEndOfUnknownTag && name.equals(unknownTagName)) {
                        lookingForEndOfUnknownTag = false;
                        unknownTagName = null;
                    } else if (name.equals(XML_MENU)) {
                        reachedEndOfMenu = true;
                    }
                    break;
            }
            
            // The loop stops after the menu end tag, leaving the parser on the following event,
            // which the calling level then handles.
            eventType = parser.next();
        } while (!reachedEndOfMenu);
    }
}
