package tv.selridor.ptools;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.util.pProperties;

/**
 * Reads the product name and version from the default component properties loaded for this class.
 */
public class pVersion {

	/* -------------------------------------------------------------------------------------------------------------- *
	 * F I E L D S
	 * -------------------------------------------------------------------------------------------------------------- */

	private static pProperties m_properties_component_default;

	static {
		// Static initializers run in the order they appear. This block must stay above VERSION and
		// PRODUCT, or they would read a null field while the class initializes.
		m_properties_component_default = pConfigUtil.getDefaultComponentProperties( pVersion.class );
	}

	private final static String VERSION = m_properties_component_default.getProperty( "tool.(tool).version" );
	private final static String PRODUCT = m_properties_component_default.getProperty( "tool.(tool).product.name" );

	/* -------------------------------------------------------------------------------------------------------------- *
	 * C O N S T R U C T O R S
	 * -------------------------------------------------------------------------------------------------------------- */

	private pVersion( ) {
		// Private empty constructor to prevent instantiation of utility class.
	}

	/* -------------------------------------------------------------------------------------------------------------- *
	 * P U B L I C   I N T E R F A C E
	 * -------------------------------------------------------------------------------------------------------------- */

	public final static String getVersion( ) {
		return VERSION;
	}

	public final static String getProduct( ) {
		return PRODUCT;
	}

	/**
	 * Prints the product, one space and the version on a single line.
	 */
	public static void main( String[ ] p_args ) {
		System.out.print( getProduct( ) );
		System.out.print( " " );
		System.out.println( getVersion( ) );
	}

}
