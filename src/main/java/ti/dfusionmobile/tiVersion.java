/*
 * Holds fixed build constants, exposes them through static getters, and joins them into one dotted
 * version string in getVersion.
 */
package ti.dfusionmobile;

//-----------------------------------------------------------------------------
// Description:
//		Version Information
//-----------------------------------------------------------------------------
public class tiVersion {
	private static final String _CONFIGVERSION_ = "Release";
	
    // Information from SVN
	private static final String _MAJORPRODUCTVERSION_ = "5";                 
	private static final String _MINORPRODUCTVERSION_ = "00";                 
	private static final String _TAGTRUNK_ = "";                            
	private static final String _SVN_REVISION_NUMBER = "28461";            
	private static final String _SVN_REVISION_DATE = "2015/01/30 10:38:45";
	private static final String _SVN_REVISION_RANGE = "28467";            
	private static final String _SVN_URL = "svn://svnhost.example/Produit/tiare/branches/Patch/AR50_27500";                            
	private static final String _SVN_LOCAL_MODIF = "Regular";                   
	private static final String _SVN_MIXED_REVISION = "Not_Mixed";                
	
	public static String getRevisionNumber() {
		return _SVN_REVISION_NUMBER;
	}
	
	public static String getRevisionDate() {
		return _SVN_REVISION_DATE;
	}
	
	public static String getRevisionRange() {
		return _SVN_REVISION_RANGE;
	}
	
	public static String getUrl() {
		return _SVN_URL;
	}
	
	public static String getLocalModif() {
		return _SVN_LOCAL_MODIF;
	}
	
	public static String getMixedVersion() {
		return _SVN_MIXED_REVISION;
	}
	
	/**
	 * Joins major, minor, revision number, configuration and local-modification state with dots;
	 * with the shown values this gives 5.00.28461.Release.Regular.
	 */
	public static String getVersion()
	{
		// Only the exact value Mixed adds a further part with the revision range, e.g.
		// ...Regular.Mixed(28467); any other value, such as Not_Mixed, gives the short form.
		if ( getMixedVersion ().equals("Mixed"))
			return		   _MAJORPRODUCTVERSION_ + "."
						 + _MINORPRODUCTVERSION_ + "."
						 + getRevisionNumber () + "."
						 + _CONFIGVERSION_ + "."
						 + getLocalModif () + "." + "Mixed(" + getRevisionRange() + ")";
		else			   
			return		   _MAJORPRODUCTVERSION_ + "."
						 + _MINORPRODUCTVERSION_ + "."
						 + getRevisionNumber () + "."
						 + _CONFIGVERSION_ + "."
						 + getLocalModif ();
	}
}
