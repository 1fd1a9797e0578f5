package tv.selridor.ptools.string;

/**
 * Default describer, using the object's own toString().
 */
public class pObjectDescriberImpl implements pObjectDescriber
{
    @Override
    public String describe(Object p_obj) {
        // A null argument throws NullPointerException rather than producing text.
        return(p_obj.toString());
    }
}
