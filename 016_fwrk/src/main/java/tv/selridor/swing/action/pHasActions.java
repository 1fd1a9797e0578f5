package tv.selridor.swing.action;

/**
 * An object that carries a list of actions.
 */
public interface pHasActions
{
    public Object[] getActions();

    public void setActions(Object[] p_actions);
}
