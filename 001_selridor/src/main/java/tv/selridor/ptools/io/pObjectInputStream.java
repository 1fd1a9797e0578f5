/*
 * Deserializes objects while resolving only allowed class names: String and String[], plus the
 * exact names of the classes given to the constructor. Any other class descriptor fails with
 * InvalidClassException instead of being resolved. resolveClass is called for each descriptor in
 * the stream, so superclasses, field types and array types such as "[Lpkg.Type;" must be listed
 * too.
 */
package tv.selridor.ptools.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import tv.selridor.ptools.string.pString;

public class pObjectInputStream extends ObjectInputStream
{
    private static final String[] m_std     = new String[] {"java.lang.String",
                                                            "[Ljava.lang.String;"
    };
    
    /**
     * When null, only the two String types can be resolved.
     */
    private Class<?>[]            m_classes;
    
    public pObjectInputStream(final InputStream p_in,
                              final Class<?>[]  p_classes
                             )
            throws IOException
    {
        super(p_in);
        
        m_classes = p_classes;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException
    {
        if (pString.equals(desc.getName(), m_std))
        {
            return super.resolveClass(desc);
        }
        else if (m_classes != null)
        {
            for (Class<?> i_class : m_classes)
            {
                if (desc.getName().equals(i_class.getName()))
                {
                    return super.resolveClass(desc);
                }
            }
        }

        throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
    }

}
