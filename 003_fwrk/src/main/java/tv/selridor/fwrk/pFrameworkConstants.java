/*
 * Collects the string keys used for framework properties and actions, together with boolean
 * property descriptors built on those keys. insertSepBeforeMoreAction reads one such flag from the
 * default framework's user properties.
 */
package tv.selridor.fwrk;

import java.io.Serializable;

import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pReadOnlyProperties;

public final class pFrameworkConstants implements Serializable
{
    private static final long serialVersionUID = 864220811063624028L;

    /**
     * public string constants
     */
    public static final String
        PNAME_EMBED_WEBBROWSER = "embed-webBrowser",
        PNAME_NOTIFY_SELECTED_DOCUMENT = "notify.selection.document",
        PNAME_NOTIFY_STATUS = "notify.status",
        PNAME_NOTIFY_DOCUMENT_SIZE = "notify.document.size",
        PNAME_NOTIFY_DOCUMENT_CHANGED = "notify.document.changed",
        PNAME_NOTIFY_FULLSCREEN = "fullScreen",
        PNAME_COMPONENT_MANAGE_WAIT_CURSOR = "tv.selridor.fwrk.component.manage.waitCursor",


        ACTION_VERB_PLAY = "action.verb.play",
        ACTION_VERB_SORT = "action.verb.sort",
        ACTION_VERB_VIEW_MODE = "action.verb.view.mode",
        ACTION_ABOUT = "pFramework.Action.about",
        ACTION_VERB_SHOWCOLUMNS = "action.verb.show.columns",
        ACTION_VERB_SHOWCOLUMNS_ALL = "action.verb.show.columns.all"
        ;

    /**
     * public boolean constants properties
     */
    public static final pBooleanProperty
        P_COMPONENT_MANAGE_WAIT_CURSOR = new pBooleanProperty(PNAME_COMPONENT_MANAGE_WAIT_CURSOR, true)
        ;

    public pFrameworkConstants ()
    {
    }

    /**
     * public boolean constants properties
     */
    public static final pBooleanProperty PNAME_FWRK_INSERT_SEP_BEFORE_MORE_ACTION = new pBooleanProperty("fwrk.more.action.insert.sep.before", false);
    /**
     * Resolves the flag against the default pFramework's user properties on every call, so a
     * change there shows up at the next call; the cast requires those properties to be
     * pReadOnlyProperties.
     */
    public static boolean insertSepBeforeMoreAction()
    {
        return PNAME_FWRK_INSERT_SEP_BEFORE_MORE_ACTION.getBoolean((pReadOnlyProperties)pFramework.getDefaultInstance().getUserProperties());
    }
}
