package com.wm.util;

import com.wm.app.log.IFacilityInfo;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FacilityInfo implements IFacilityInfo
{
    /** Resource bundle name for facility descriptions. */
    private static final String FAC_DESC_BUNDLE_NAME = "com.wm.util.resources.FacilitiesBundle";

    /** For formatting the facility code. */
    private static final DecimalFormat MAJOR_FMT = new DecimalFormat("0000");

    /** Core Facilities bundle name. */
    private static final String CORE_BUNDLE_NAME     = "com.wm.resources.B2BCoreMsgBundle";
    /** Server Facilities bundle name. */
    private static final String SERVER_BUNDLE_NAME   = "com.wm.resources.B2BServMsgBundle";
    /** Directory Server Facilities bundle name. */
    private static final String LDAP_BUNDLE_NAME     = "com.wm.app.b2b.server.ldap.resources.LDAPBundle";
    /** WmRoot bundle name. */
    private static final String ROOT_BUNDLE_NAME     = "com.wm.resources.WmRootMsgBundle";
    /** B2B Deprecated bundle name. */
    private static final String DEPR_BUNDLE_NAME     = "com.wm.resources.B2BDeprMsgBundle";
    /** Enablement (v2) Facilities bundle name. */
    private static final String PARTNER_BUNDLE_NAME  = "com.wm.resources.WmPartnersMsgBundle";
    /** Win32 facilities bundle name. */
    private static final String WIN32_BUNDLE_NAME    = "com.wm.resources.WmWin32MsgBundle";
    /** Public facilities bundle name. */
    private static final String PUB_BUNDLE_NAME      = "com.wm.resources.WmPublicMsgBundle";
    /** PRT facilities bundle name. */
    private static final String PRT_BUNDLE_NAME      = "com.wm.app.prt.resources.PRTMessageBundle";
    /** PKI facilities bundle name. */
    private static final String PKI_BUNDLE_NAME      = "com.wm.resources.PKIMsgBundle";
    /** ART MBean facilities bundle name. */
    private static final String OMI_ART_BUNDLE_NAME  = "omi.wm.art.resources.ARTMbeanBundle";
    /** ART facilities bundle name. */
    private static final String ART_BUNDLE_NAME      = "com.wm.pkg.art.i18n.resources.AdapterRuntimeResourceBundle";
    /** PM faciliites bundle name. */
    private static final String PM_BUNDLE_NAME       = "com.wm.monitor.util.PMMessages";
    /** Database Monitoring facilities bundle name. */
    private static final String DB_BUNDLE_NAME       = "com.wm.monitor.util.DBMessages";
    /** Transactional JCA facilities bundle name. */
    private static final String JCA_BUNDLE_NAME      = "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";
    /** FS adapter facilities bundle name. */
    private static final String FSDATA_BUNDLE_NAME   = "com.wm.driver.data.fs.resource.FSDataLogMsgs";
    /** Generic JCA facilities bundle name. */
    private static final String CONN_BUNDLE_NAME     = "com.wm.app.b2b.server.jca.resources.WmConnectionBundle";
    /** Tamino adapter facilities bundle name. */
    private static final String TSLOG_BUNDLE_NAME    = "com.wm.app.store.resources.TSLogMsgs";
    /** DotNet package facilities bundle name. */
    private static final String DOTNET_BUNDLE_NAME   = "com.wm.dotnet.pkg.resources.PackageBundle";
    /** IS Mainframe package facilities bundle name. */
    private static final String MAINFRAME_BUNDLE_NAME = "com.wm.pkg.mainframe.resources.PackageBundle";
    /** VCS facilities bundle name. */
    private static final String VCS_BUNDLE_NAME      = "com.webmethods.vcs.resources.VCSMessageBundle";
    /** DOM facilities bundle name. */
    private static final String DOM_BUNDLE_NAME      = "com.wm.dom.resources.DOMMessageBundle";
    /** JMS facilities bundle name. */
    private static final String JMS_BUNDLE_NAME      = "com.wm.app.b2b.server.jms.resources.JMSBundle";
    /** JNDI facilities bundle name. */
    private static final String JNDI_BUNDLE_NAME     = "com.wm.app.b2b.server.jndi.resources.JNDIBundle";
    /** Web Container facilities bundle name. */
    private static final String WEB_CONTAINER_BUNDLE_NAME = "com.wm.app.b2b.server.web.WebContainerBundle";
    /** Scheduler facilities bundle name. */
    private static final String SCHED_BUNDLE_NAME           = "com.wm.app.b2b.server.scheduler.resources.SchedBundle";
    /** AP facilities bundle name. */
    private static final String AP_BUNDLE_NAME           = "com.webmethods.ap.resources.APMessageBundle";
    

     /** Table of IS facility info, indexed by facility code.  Entries may
     *  be null.
     */
    private static final FacilityInfo[] FAC_TABLE =
    {
        new FacilityInfo( CORE_BUNDLE_NAME,   0, "ISU"), // facility code 0x0000
        new FacilityInfo( SERVER_BUNDLE_NAME, 1, "ISS"), // facility code 0x0001
        new FacilityInfo( LDAP_BUNDLE_NAME,   2, "ISS"), // facility code 0x0002
        new FacilityInfo( SERVER_BUNDLE_NAME, 3, "ISS"), // facility code 0x0003
        new FacilityInfo( SERVER_BUNDLE_NAME, 4, "ISS"), // facility code 0x0004
        null,                                      // facility code 0x0005
        new FacilityInfo( CORE_BUNDLE_NAME,   6, "ISC"), // facility code 0x0006
        null,                                      // facility code 0x0007
        new FacilityInfo( SERVER_BUNDLE_NAME, 8, "ISS"), // facility code 0x0008
        new FacilityInfo( CORE_BUNDLE_NAME,   9, "ISC"), // facility code 0x0009
        null,                                      // facility code 0x000a
        new FacilityInfo( SERVER_BUNDLE_NAME,   11, "ISS"), // facility code 0x000b Cluster
        new FacilityInfo( SERVER_BUNDLE_NAME,  12, "ISS"), // facility code 0x000c
        new FacilityInfo( SERVER_BUNDLE_NAME,  13, "ISS"), // facility code 0x000d
        new FacilityInfo( SERVER_BUNDLE_NAME,  14, "ISS"), // facility code 0x000e // Service
        new FacilityInfo( SERVER_BUNDLE_NAME,  15, "ISS"), // facility code 0x000f // Record
        new FacilityInfo( SERVER_BUNDLE_NAME,  16, "ISS"), // facility code 0x0010 // Interop
        new FacilityInfo( SERVER_BUNDLE_NAME,  17, "ISS"), // facility code 0x0011 // General
        new FacilityInfo( CORE_BUNDLE_NAME,  18, "ISC"), // facility code 0x0012
        null,                                      // facility code 0x0013
        null,                                      // facility code 0x0014
        new FacilityInfo( SERVER_BUNDLE_NAME, 21 , "ISS"), // facility code 0x0015 // ACL check
        new FacilityInfo( CORE_BUNDLE_NAME, 22 ,   "ISC"), // facility code 0x0016 // ACLDB
        null,                                 // facility code 0x0017
        new FacilityInfo( SERVER_BUNDLE_NAME, 24, "ISS"), // FacilityCode.FCODE_PACK
        new FacilityInfo( SERVER_BUNDLE_NAME, 25, "ISS"), // FacilityCode.FCODE_WRONGPACK
        new FacilityInfo( SERVER_BUNDLE_NAME, 26 , "ISS"), // FacilityCode.FCODE_UNPACK
        new FacilityInfo( SERVER_BUNDLE_NAME,  27, "ISS"), // FacilityCode.FCODE_ENCODER
        new FacilityInfo( SERVER_BUNDLE_NAME,  28, "ISS"), // FacilityCode.FCODE_DECODER
        null,                                 // facility code 0x001d
        null,                                 // facility code 0x001e
        null,                                 // facility code 0x001f
        null,                                 // facility code 0x0020
        new FacilityInfo( SERVER_BUNDLE_NAME, 33, "ISS"), // FacilityCode.FCODE_CLUSTERJCA
        null,                                 // facility code 0x0022
        new FacilityInfo( SERVER_BUNDLE_NAME, 35, "ISS"), // FacilityCode.FCODE_SNMP
        new FacilityInfo( SERVER_BUNDLE_NAME, 36, "ISS"), // FacilityCode.FCODE_JNDI
        new FacilityInfo( CORE_BUNDLE_NAME,   37, "ISC"), // FacilityCode.FCODE_JNDI_PROVIDER
        new FacilityInfo( CORE_BUNDLE_NAME,   38, "ISC"), // FacilityCode.FCODE_WS
        new FacilityInfo( CORE_BUNDLE_NAME,   39, "ISC"), // FacilityCode.FCODE_SOAP
        new FacilityInfo( CORE_BUNDLE_NAME,   40, "ISC"), // FacilityCode.FCODE_RPC
        new FacilityInfo( CORE_BUNDLE_NAME,   41, "ISC"), // FacilityCode.FCODE_THROTTLE
        new FacilityInfo( CORE_BUNDLE_NAME,   42, "ISC"), // FacilityCode.FCODE_HTTP
        new FacilityInfo( CORE_BUNDLE_NAME,   43, "ISC"), // FacilityCode.FCODE_SMTP
        null,                                 // facility code 0x002c
        null,                                 // facility code 0x002d
        new FacilityInfo( ROOT_BUNDLE_NAME,   46, "ISP"), // FacilityCode.FCODE_DOC
        new FacilityInfo( ROOT_BUNDLE_NAME,   47, "ISP"), // FacilityCode.FCODE_STORE
        new FacilityInfo( SERVER_BUNDLE_NAME, 48, "ISS"), // FacilityCode.FCODE_BROKER
        new FacilityInfo( CORE_BUNDLE_NAME,   49, "ISC"), // FacilityCode.FCODE_PORT
        new FacilityInfo( CORE_BUNDLE_NAME,   50, "ISC"), // FacilityCode.FCODE_EVENT
        new FacilityInfo( SERVER_BUNDLE_NAME, 51, "ISS"), // FacilityCode.FCODE_REJECT
        new FacilityInfo( SERVER_BUNDLE_NAME, 52, "ISS"), // FacilityCode.FCODE_COND
        new FacilityInfo( SERVER_BUNDLE_NAME, 53, "ISS"), // FacilityCode.FCODE_LOGIC
        new FacilityInfo( SERVER_BUNDLE_NAME, 54, "ISS"), // FacilityCode.FCODE_SEND
        new FacilityInfo( SERVER_BUNDLE_NAME, 55, "ISS"), // FacilityCode.FCODE_SCRIPT
        new FacilityInfo( SERVER_BUNDLE_NAME, 56, "ISS"), // FacilityCode.FCODE_DISPATCH
        null,                                 // facility code 0x0039
        null,                                 // facility code 0x003a
        new FacilityInfo( SERVER_BUNDLE_NAME,  59, "ISS"), // FacilityCode.FCODE_SYNC
        new FacilityInfo( SERVER_BUNDLE_NAME,  60, "ISS"), // FacilityCode.FCODE_VALIDATION
        new FacilityInfo( ROOT_BUNDLE_NAME,    61, "ISP"), // FacilityCode.FCODE_PACKSPEC
        new FacilityInfo( CORE_BUNDLE_NAME,    62, "ISC"), // FacilityCode.FCODE_HANDLER
        new FacilityInfo( CORE_BUNDLE_NAME,    63, "ISC"), // FacilityCode.FCODE_HEXENCODE
        new FacilityInfo( CORE_BUNDLE_NAME,    64, "ISC"), // FacilityCode.FCODE_RSAKEYS
        null,                                  // facility code 0x0041
        new FacilityInfo( DEPR_BUNDLE_NAME,    66, "ISC"), // FacilityCode.FCODE_AUTH
        new FacilityInfo( DEPR_BUNDLE_NAME,    67, "ISC"), // FacilityCode.FCODE_CODEC
        new FacilityInfo( ROOT_BUNDLE_NAME,    68, "ISP"), // FacilityCode.FCODE_SETTINGS
        new FacilityInfo( SERVER_BUNDLE_NAME,  69, "ISS"), // FacilityCode.FCODE_MGR
        new FacilityInfo( SERVER_BUNDLE_NAME,  70, "ISS"), // FacilityCode.FCODE_ADP
        new FacilityInfo( ROOT_BUNDLE_NAME,  71, "ISP"), // FacilityCode.FCODE_IFC
        new FacilityInfo( CORE_BUNDLE_NAME,  72, "ISC"), // FacilityCode.FCODE_X509
        new FacilityInfo( PARTNER_BUNDLE_NAME,  73, "ISP"), // FacilityCode.FCODE_V2PORT,
        new FacilityInfo( PARTNER_BUNDLE_NAME,  74, "ISP"), // FacilityCode.FCODE_V2DOC,
        new FacilityInfo( WIN32_BUNDLE_NAME,  75, "ISP"), // FacilityCode.FCODE_WIN32,
        new FacilityInfo( CORE_BUNDLE_NAME,   76, "ISC"), // FacilityCode.FCODE_UDDI,
        new FacilityInfo( CORE_BUNDLE_NAME,   77, "ISC"), // FacilityCode.FCODE_CMS,
        new FacilityInfo( SERVER_BUNDLE_NAME, 78, "ISS"), // FacilityCode.FCODE_PROC_FORMAT,
        new FacilityInfo( SERVER_BUNDLE_NAME, 79, "ISS"), // FacilityCode.FCODE_PROC_SCHEDULE,
        new FacilityInfo( SERVER_BUNDLE_NAME, 80, "ISS"), // FacilityCode.FCODE_PROC_FTP,
        new FacilityInfo( CORE_BUNDLE_NAME,   81, "ISC"), // FacilityCode.FCODE_CDS,
        new FacilityInfo( CORE_BUNDLE_NAME,   82, "ISC"), // FacilityCode.FCODE_REGISTRY
        null,                                   // handle code 0x0053
        null,                                   // handle code 0x0054
        new FacilityInfo( ROOT_BUNDLE_NAME,     85, "ISP"), // FacilityCode.FCODE_HOST
        null,                                   // handle code 0x0056
        new FacilityInfo( WIN32_BUNDLE_NAME,    87, "ISP"), // FacilityCode.FCODE_PUBOP
        new FacilityInfo( CORE_BUNDLE_NAME,     88, "ISC"), // FacilityCode.FCODE_PROTOCOL
        null,                                   // handle code 0x0059
        new FacilityInfo( PUB_BUNDLE_NAME,      90, "ISP"), // FacilityCode.FCODE_PUBSTUB
        new FacilityInfo( ROOT_BUNDLE_NAME,     91, "ISP"), // FacilityCode.FCODE_PUBJAVA
        null,                                   // handle code 0x005c
        null,                                   // handle code 0x005d
        new FacilityInfo( SERVER_BUNDLE_NAME,   94, "ISS"), // FacilityCode.FCODE_IO
        new FacilityInfo( SERVER_BUNDLE_NAME,   95, "ISS"), // FacilityCode.FCODE_XMLENCODE
        new FacilityInfo( SERVER_BUNDLE_NAME,   96, "ISS"), // FacilityCode.FCODE_ASN1ENCODE
        new FacilityInfo( SERVER_BUNDLE_NAME,   97, "ISS"), // FacilityCode.FCODE_CACHEOBJECT
        new FacilityInfo( SERVER_BUNDLE_NAME,  98, "ISS"), // FacilityCode.FCODE_SESSION
        new FacilityInfo( SERVER_BUNDLE_NAME,  99, "ISS"), // FacilityCode.FCODE_LICENSE
        new FacilityInfo( WEB_CONTAINER_BUNDLE_NAME, 100,"ISS"), // FacilityCode.FCODE_WS_STACK
        new FacilityInfo( PRT_BUNDLE_NAME,  101,"PRT"), // FacilityCode.FCODE_WS_PREPROC
        null,                                   // FacilityCode.FCODE_WS_PORT
        null,                                   // FacilityCode.FCODE_WS_DISPATCH
        null,                                   // FacilityCode.FCODE_WS_HOST
        new FacilityInfo( SERVER_BUNDLE_NAME, 105, "ISS" ), // FacilityCode.FCODE_COMMON_UTIL
        new FacilityInfo( SERVER_BUNDLE_NAME, 106, "ISS" ), // FacilityCode.FCODE_DATA_ADAPTER 
        null,                                   // FacilityCode.FCODE_SECURITY_RT
        new FacilityInfo( PKI_BUNDLE_NAME, 108, "ISP" ), //FacilityCode.FCODE_PKI
        new FacilityInfo( SERVER_BUNDLE_NAME, 109, "ISS" ), //FacilityCode.FCODE_NODE
        null,                                   // FacilityCode.FCODE_MBEAN_UTIL
        null,                                   // FacilityCode.FCODE_MBEAN
        null,                                   // Facility Code 0x0070
        new FacilityInfo( OMI_ART_BUNDLE_NAME,113,"ART"),
        new FacilityInfo( ART_BUNDLE_NAME,114,"ART"),
        new FacilityInfo( ART_BUNDLE_NAME,115,"ART"),
        new FacilityInfo( ART_BUNDLE_NAME,116,"ART"),
        new FacilityInfo( ART_BUNDLE_NAME,117,"ART"),
        new FacilityInfo( ART_BUNDLE_NAME,118,"ART"),
        new FacilityInfo( PM_BUNDLE_NAME,119,"MON"),
        new FacilityInfo( DB_BUNDLE_NAME,120,"MOD"),
        new FacilityInfo( JCA_BUNDLE_NAME,121,"SCC"),
        new FacilityInfo( CORE_BUNDLE_NAME,122,"JBS"),
        new FacilityInfo( FSDATA_BUNDLE_NAME,123,"BAS"),
        null,
        new FacilityInfo( SERVER_BUNDLE_NAME,125,"ISS"), // FacilityCode.FCODE_TXNMGR
        new FacilityInfo( CONN_BUNDLE_NAME,  126,"SCC"),    
        new FacilityInfo( TSLOG_BUNDLE_NAME,127, "BAT"),
        new FacilityInfo( SERVER_BUNDLE_NAME,128,"ISS"), // FacilityCode.FCODE_COMP_WRAPPER
        new FacilityInfo( DOTNET_BUNDLE_NAME,129,"NET"),
        new FacilityInfo( MAINFRAME_BUNDLE_NAME,130,"MNP"),
        new FacilityInfo( SERVER_BUNDLE_NAME,131,"ISS"), // FacilityCode.FCODE_OAUTH
        new FacilityInfo( VCS_BUNDLE_NAME,132,"VCS"),
        new FacilityInfo( DOM_BUNDLE_NAME,133,"ISC" ), // DOM framework
        new FacilityInfo( JMS_BUNDLE_NAME,134,"ISS" ), //JMS facility
        new FacilityInfo( JNDI_BUNDLE_NAME,135,"ISS"), // FacilityCode.FCODE_JNDI_SERVICE
        new FacilityInfo( SERVER_BUNDLE_NAME, 136,"ISS"), // FacilityCode.FCODE_APV
        new FacilityInfo( SCHED_BUNDLE_NAME, 137,"ISS"), //Scheduler facility
        new FacilityInfo( AP_BUNDLE_NAME, 138,"ISS") //AP facility

      };
 
    /**
     * These lists are filled by the static initializer. The getters rebuild them if they are ever
     * null.
     */
    private static ArrayList<String> IS_PRODUCT_IDS = null;
    private static ArrayList<String> COMP_PRODUCT_IDS = null;
 
    static
    {
    	initIDs();
    }
    
    /**
     * FAC_TABLE product IDs such as "ISS" and "ART" appear in the first list. "BAS" and "BAT"
     * appear in both lists.
     */
    static void initIDs(){
    	final String IDs[] = {"ISS", "ISP", "ISU", "ISC", "PRT","ART","MON","MOD","SCC","JBS","BAS","BAT","VCS"};
        
    	IS_PRODUCT_IDS = new ArrayList<String>();
        for (String nextProd : IDs) {
        	IS_PRODUCT_IDS.add(nextProd);
		}
        
        final String [] CompIDs = {"BAA","BAJ","BAL","BAP","BAR","BAU","BAC","BAB","BAF","BAQ","BAS","BAT"};
        
        COMP_PRODUCT_IDS = new ArrayList<String>();
        
        for (String nextProd : CompIDs) {
        	COMP_PRODUCT_IDS.add(nextProd);
		}
    }
    
    /** Facility display string */
    public String facilityStr;
    /** Facility display description */
    public String facilityDesc;
    /** Facility component code (e.g., "BAB") */
    public String facilityComp;
    /** Facility group prefix string (e.g., "BAB_Test_I") for CCC facilities */
    public String facilityGroup;

	/**
	 * These constructors fill only the public display fields. The private facility fields keep
	 * their defaults: null, 0 and false.
	 */
	FacilityInfo (String facStr, String facDesc)
	{
	    facilityStr = facStr;
	    facilityDesc = facDesc;
	    facilityComp = null;
	    facilityGroup = null;
	}

	FacilityInfo (String facStr, String facDesc, String facGroup, String facComp)
	{
	    facilityStr = facStr;
	    facilityDesc = facDesc;
	    facilityComp = facComp;
	    facilityGroup = facGroup;
	}

    /** If false, facility-related messages will not be logged. */
    private boolean enabled;

    /** Bundle name */
    private String bundle;

    /** Facility code */
    private int facId;

    /** Product ID (e.g., ISP) */
    private String prodId;

    /** Logger ID (e.g., SERVER.ISP.0032). */
    private String loggerId;

    /** Facility description. */
    private String desc;

    /**
     * Builds one FAC_TABLE entry. inFacCode must equal the entry's index in FAC_TABLE, because
     * lookup, isValidCode and the description loaders all index the table by code. For example,
     * code 17 with product "ISS" yields logger id "SERVER.ISS.0017". The description starts empty
     * and is filled by initFacilityDescriptions; every entry starts enabled.
     */
    private FacilityInfo( String inBundleName, int inFacCode, String inProdId )
    {
        bundle  = inBundleName;
        facId   = inFacCode;
        prodId  = inProdId;
        // MAJOR_FMT is declared above FAC_TABLE, so it is already set when the static table
        // entries run this constructor. If it were moved below the table, the format call would
        // meet a null field while the class initializes.
        loggerId = assembleLoggerId( inProdId, inFacCode );
        desc    = "";
        enabled = true;
    }
    
    /**
     * The enabled flag defaults to false here, and the other private fields stay null or 0.
     */
    public FacilityInfo() {
    	
	}

    /** Returns the bundle name for this facility. */
    public String getBundleName()
    {
        return bundle;
    }

    /** Returns the facility code of this facility. */
    public int getFacilityCode()
    {
        return facId;
    }

    /** Supplies a description of the facility if one exists; otherwise, it
     *  will be an empty string.
     */
    public String getFacilityDescription()
    {
        return desc;
    }


    /** Returns the product ID of this facility.
     */
    public String getProductId()
    {
        return prodId;
    }

/***     Get defined loggerId of this facility object.*/
	public String getLoggerId()
    {
        return loggerId;
    }


/***     Get logger id of the facility
 * according to the facility code passed.*/
    public String getLoggerId(int facility) {
    	FacilityInfo facinfo = null;
    	// This follows the same mapping as lookup: codes past the end use entry 0, and negative
    	// codes throw. The target entry must be non-null, because getLoggerId is called on it
    	// directly.
    	if (facility >= FAC_TABLE.length) {
            // unknown facility codes are mapped to facility 0x0000
            facinfo = FAC_TABLE[0];
    	} else {
    		facinfo = FAC_TABLE[facility];
    	}
    	return facinfo.getLoggerId();
	}

    
    /** If false, facility-related messages will not be logged.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

/***     Build a logger id according to the facility code passed.*/
    private String assembleLoggerId( String inProdId, int inFacId )
    {
        // The logger id has the form "SERVER.<product>.<4-digit code>". For example, ("ISC", 6)
        // gives "SERVER.ISC.0006". Codes above 9999 print with all their digits, because "0000"
        // only pads and never truncates.
        StringBuilder buff = new StringBuilder( "SERVER" );

        buff.append( "." );
        buff.append( inProdId );
        buff.append( "." );
        // Zero padding to four digits keeps ids in line with the loggers.cnf keys built in
        // buildISFacs and setSettings, which use the same four-digit form.
        buff.append( MAJOR_FMT.format(inFacId) );        
        return buff.toString();
    }
    
    ////////////////////////////////////////////////////

    /**     Get the product id of the given facility code, or the empty string if none.*/
    public static String getComponentId(int facility)
    {
    	String prodid =  "" ;
    	// A negative code is not range-checked here and throws ArrayIndexOutOfBoundsException.
    	if(facility < FAC_TABLE.length) {
    		if(FAC_TABLE[facility] != null ) prodid =  FAC_TABLE[facility].prodId;
    	}
        return prodid;
    }

    // build list of components
    static Values[] buildFacs(Locale locale)
    {
    	ArrayList<Values> v = new ArrayList<Values>();
    	// The Integration Server's own facilities are always the first element. Component entries
    	// follow in Hashtable enumeration order, which is not sorted.
    	v.add(buildISFacs(locale));
        Hashtable components = (JournalLogger.getComponents());
        Hashtable comp_facs = (JournalLogger.getComponentFacilities());
    	// Bundle-derived facilities are merged into the registered component facility table before
    	// listing, and may create that table if it was null.
    	comp_facs = buildCompFacs(comp_facs, locale);
    	// components are only listed when both tables are available
    	if (components != null && comp_facs != null)
    	{
            //	IS LEVEL
            Enumeration comp_keys = components.keys();
            Values component = null;
            String compCode   = null;
            Hashtable facs = null;
            StringBuilder loggerPrefix = null; 
            String facCode = null;
            Level serverLvl = null;
            while(comp_keys.hasMoreElements())
            {
                compCode = (String)comp_keys.nextElement();
                
                //      - get facilities for component
                facs = (Hashtable)comp_facs.get(compCode);
                
                //component has no facilities
                if (facs == null)
                    continue;
            	
            	//prepare prefix
            	loggerPrefix = new StringBuilder("IS");
            	
            	loggerPrefix.append(".");
            	loggerPrefix.append(compCode);
            	
            	//get server level
            	serverLvl = (Logger.getLogger(loggerPrefix.toString())).getLevel();
            	
            	// A component's threshold is resolved in order from "IS.<comp>", then "IS", then
            	// the root logger. The first level that is set wins.
            	if(serverLvl == null) { //no server level set
                	serverLvl = (Logger.getLogger("IS")).getLevel();
                	if(serverLvl == null) { //no server level set
                    	serverLvl = (Logger.getRootLogger()).getLevel();
                	}
            	}
            	
                component = new Values();
                component.put("CompCode", compCode);
                component.put("CompDesc", (String)components.get(compCode));
            	component.put("Threshold", formatLevelString(serverLvl.toString()));
                //facilities for component
            	Enumeration keys = facs.keys();
                ArrayList<Values> v2 = new ArrayList<Values>();
                Values val = null;
                
                while (keys.hasMoreElements())
            	{
                    val = new Values();
                    facCode = (String)keys.nextElement();
            		val.put("FacCode", facCode);
            		val.put("FacDesc", (String)facs.get(facCode));
            		Level level = (Logger.getLogger(loggerPrefix.toString() + "." + facCode)).getLevel();
            		// A facility with no level of its own on "IS.<comp>.<fac>" shows the component
            		// threshold resolved above.
            		val.put("Threshold", level == null ? formatLevelString(serverLvl.toString()) : formatLevelString(level.toString()));
                    v2.add(val);
                }
                
                Values[] faclist = new Values[v2.size()];
                
                for(int i= 0; i< v2.size(); i++) {
                    faclist[i] = v2.get(i);
                }
                
                component.put("Facs", faclist);
                
                v.add(component);
            }
    	}
        
        Values[] comps = new Values[v.size()] ;
        
        for(int i=0; i<v.size(); i++){
            comps[i] = v.get(i);
        }
        return comps;
    }
    

    //converts a log4j level name to its display string
    private static String formatLevelString(String level) {
    	if("FATAL".equalsIgnoreCase(level)) {
    		return "Fatal";
    	}else if("ERROR".equalsIgnoreCase(level)) {
    		return "Error";
    	}else if("WARN".equalsIgnoreCase(level)) {
    		return "Warn";
    	}else if("INFO".equalsIgnoreCase(level)) {
    		return "Info";
    	}else if("DEBUG".equalsIgnoreCase(level)) {
    		return "Debug";
    	}else if("TRACE".equalsIgnoreCase(level)) {
    		return "Trace";
    	}else if("OFF".equalsIgnoreCase(level)) {
    		return "Off";
    	}else {
    		return "Unknown";
    	}
    }

    static Values buildISFacs(Locale locale) {
        ArrayList<Values> v = new ArrayList<Values>();
        
        // load configured values for logger levels
        Properties props = new Properties();
        
        FileInputStream fis = null;
		// A missing or unreadable loggers.cnf leaves props empty, so every facility shows the
		// server threshold.
		try {
			fis = new FileInputStream(new File (JournalLogger._configDir, "loggers.cnf"));
			props.load(fis);
		} catch (IOException e) {
		}
		finally
		{
			if (fis != null)
			{
				try{
					fis.close();
				}catch (IOException ioe){}
			}
		}
        
		// The minimum of four integer digits gives the same padding as "0000". For example, 5
		// becomes "0005".
		DecimalFormat df=new DecimalFormat("####");
		df.setMinimumIntegerDigits(4);
		
		ResourceBundle rb = null;
		// fall back to the base bundle if the requested language is not available
		rb = ResourceBundle.getBundle(FAC_DESC_BUNDLE_NAME, locale);
		Locale gotThis = rb.getLocale();
		// ResourceBundle.getBundle can return the default locale's bundle when no bundle exists
		// for the requested language. Comparing languages forces the base bundle in that case.
		if ( !gotThis.getLanguage().equals(locale.getLanguage()) )
		{
			rb = ResourceBundle.getBundle(FAC_DESC_BUNDLE_NAME, new Locale("", ""));
		}

		// The server threshold comes from the "SERVER" key in loggers.cnf when it is present.
		// Otherwise it is the "IS" logger level, and then the root level.
		String serverLevel = props.getProperty("SERVER");
		if (serverLevel == null) {
	    	Level serverLvl = (Logger.getLogger("IS")).getLevel();
        	if(serverLvl == null) { //no server level set
            	serverLvl = (Logger.getRootLogger()).getLevel();
            }
            serverLevel = serverLvl.toString();
		}
		Values component = new Values();
		component.put("CompCode", "SERVER");
		component.put("CompDesc", "Integration Server");
		component.put("Threshold", formatLevelString(serverLevel));
		
        for (int i=0; i<FAC_TABLE.length; i++) {
            FacilityInfo fi = FAC_TABLE[i];
            // Gaps in FAC_TABLE are skipped, so the listed FacCode values are not contiguous.
            if (fi != null) {
        		Values val = new Values();
        		val.put("FacCode", df.format(i));
		    	String desc = "";
		    	try {
					// Descriptions are keyed by the plain decimal index, for example "17", not by
					// the padded "0017". A missing key leaves the description empty.
					desc = rb.getString(Integer.toString(i));
		    	} catch (MissingResourceException me) {
		    	}
		    	
        		val.put("FacDesc", desc);
		    	// The per-facility key is "SERVER.<product>.<code>", for example
		    	// "SERVER.ISS.0017". This is the same key setSettings writes.
		    	String level = props.getProperty("SERVER."+fi.getProductId()+"."+df.format(i));
        		val.put("Threshold", level == null ? formatLevelString(serverLevel) : formatLevelString(level));
        		v.add(val);
            }
        }
        int size = v.size();
        Values[] facs = new Values[size];
        for(int i=0; i<size; i++){
            facs[i] = v.get(i);
        }
        component.put("Facs", facs);
        return component;
    }

    static Hashtable buildCompFacs(Hashtable comp_facs, Locale locale) {
    	final DecimalFormat FAC_FORMAT = new DecimalFormat("0000");
        Hashtable comp_bundles = (JournalLogger.getComponentBundles());
    	// Without any registered component bundles, the table passed in is returned unchanged, and
    	// it may be null.
    	if (comp_bundles == null || comp_bundles.size() == 0)
    		return comp_facs;
    	
    	if (comp_facs == null)
            comp_facs =  new  Hashtable();

    	String compCode   = null;
    	String bundle     = null;
    	Hashtable facs    = null;
    	String facCode    = null;
    	
    	Enumeration comp_keys = comp_bundles.keys();
    	
//      cycle over components
    	while(comp_keys.hasMoreElements()) {
    	    compCode = (String)comp_keys.nextElement();
    	    bundle   = (String)comp_bundles.get(compCode);
    	    
    	    // Components with no bundle name keep whatever facilities were already registered for
    	    // them.
    	    if (Strings.isEmpty(bundle))
    	        continue;
    	    
//      get facilities for component
        	facs     = (Hashtable)comp_facs.get(compCode);
            if (facs == null) {
                facs = new Hashtable();
            }
        	
        	ResourceBundle rb = null;
        	try {
        	    rb = ResourceBundle.getBundle(bundle, locale);
    			Locale gotThis = rb.getLocale();
    			// If the bundle found is not in the requested language, the base bundle is used
    			// instead, so one listing never mixes descriptions from a default locale with the
    			// requested one.
    			if ( !gotThis.getLanguage().equals(locale.getLanguage()) )
    			{
    				rb = ResourceBundle.getBundle(bundle, new Locale("", ""));
    			}
        	} catch (MissingResourceException mre) {
        	    // When a component's bundle is missing, the component still gets one facility,
        	    // "0001", whose description is the lookup error message, so the failure can be
        	    // seen in the listing.
        	    facs.put((new DecimalFormat("0000")).format(1), mre.getLocalizedMessage());
        	    comp_facs.put(compCode, facs);
        	    continue;
        	}
        	Enumeration fac_keys = rb.getKeys();
        	
        	while(fac_keys.hasMoreElements()) 
        	{
        	    facCode = (String)fac_keys.nextElement();
        	    String desc = "";
        	    
        	    try {
        	        desc = rb.getString(facCode);
        	    } catch (MissingResourceException me) {
        	    }
        	    // Component bundle keys must be integers. For example, key "7" is stored as
        	    // "0007". A non-numeric key throws NumberFormatException, and that exception
        	    // propagates out of buildFacs.
        	    facs.put(FAC_FORMAT.format(Integer.parseInt(facCode)), desc);
        	}
//              add component facilities
            comp_facs.put(compCode, facs);
    	}

        return comp_facs;
    }

    /**
     * The in parameter is not read. Results are added to serverSettings. DebugLevel falls back
     * from the "IS" logger to the root logger when "IS" has no level.
     */
    public static void getSettings(Values in, Values serverSettings, Locale locale) {
    	// return by ref
    	serverSettings.put("Components", buildFacs(locale));
    	
    	// Server level
    	Level level = (Logger.getLogger("IS")).getLevel();
    	if(level == null) { //no server level set
        	level = (Logger.getRootLogger()).getLevel();
        }
    	serverSettings.put("DebugLevel", formatLevelString(level.toString()));
    }
    
    public static void setSettings(Values in, SCLogConsumer scLogConsumer) {

    	String level = (String) in.get("watt.debug.level");
        
        if(level != null) {
        	JournalLogger.setLevel(JournalLogger.getLogLevel(level));
        }
    	
    	// The debug level above is applied even when logSettings is false. Only the per-facility
    	// settings and the file rewrite depend on this flag.
    	boolean logSettings = ValuesEmulator.getBoolean(in, "logSettings");
		if (!logSettings)
			return;
		
    	// in values
    	String[] facilityList = (String[]) in.get("facilityList");
    	
    	//current values
    	Properties currentProps = loadLoggersFile();
	// Reset levels and filters for all configured loggers
	String prefix = "IS.";
    	// Every logger named in the current loggers.cnf has its level cleared and its filter
    	// removed before new values are applied. A facility that is left out of facilityList
    	// therefore returns to inheriting the "IS" level rather than keeping its old one.
    	Enumeration keys = currentProps.keys();
	String loggerName = null;
    	while(keys.hasMoreElements()) {
    		loggerName = (String)keys.nextElement();
	    	(Logger.getLogger(prefix + loggerName)).setLevel(null);
		scLogConsumer.removeFilter(loggerName);
    	}

	Properties prop = new Properties();
	// A null facilityList writes an empty loggers.cnf, once the loop above has already reset every
	// configured logger.
	if (facilityList == null) {
		writeLoggersFile(prop);
		return;
	}

	String fac = null;
	String val = null;
	int index = -1;
	for(int i=0; i<facilityList.length; i++) {
		if (facilityList[i] != null) {
			// An entry needs at least one character before '='. The part after the first '=' is
			// passed to Level.toLevel, which returns DEBUG for an unrecognised name.
			index = facilityList[i].indexOf('=');
			if (index > 0) {
				fac = facilityList[i].substring(0,index);
				val = facilityList[i].substring(index+1);
				// Only names containing "SERVER." are rewritten to carry the product ID. Other
				// names, such as component facility names, are used as given.
				index = fac.indexOf("SERVER.");
				if (index >= 0) {
					index = fac.indexOf('.');
					// The cut is at the first '.' in the name, so the text is assumed to start
					// with "SERVER.".
					if (index > 0) { // stripping out "SERVER."
						fac = fac.substring(index+1);
						// By this point fac holds only the code digits. For example,
						// "SERVER.0017=Debug" leaves fac as "0017", which parses to 17. The
						// rebuilt key "SERVER.ISS.0017" matches the form buildISFacs reads back
						// from loggers.cnf. A non-numeric remainder throws NumberFormatException.
						FacilityInfo fi = FacilityInfo.lookup(Integer.parseInt(fac));
						fac = "SERVER."+fi.getProductId()+"."+fac;
					}
				}
	    	(Logger.getLogger(prefix + fac)).setLevel(Level.toLevel(val));
			scLogConsumer.setFilter(fac, Level.toLevel(val));
			// The saved file keeps the raw value string as entered, not the Level that was parsed
			// from it.
			prop.put(fac, val);
			}
		}
	}
	writeLoggersFile(prop);
    }

    /**
     * Sets the level of every logger that loggers.cnf names, as setSettings left them; a missing
     * file changes nothing.
     */
    static void applyLoggersFile()
    {
        Properties props = loadLoggersFile();
        for (String fac : props.stringPropertyNames())
            Logger.getLogger("IS." + fac).setLevel(Level.toLevel(props.getProperty(fac)));
    }

    /**
     * A missing or unreadable file gives an empty Properties, so there is nothing to reset.
     */
    private static Properties loadLoggersFile()
    {
        Properties currentProps = new Properties();
        FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File (JournalLogger._configDir, "loggers.cnf"));
			currentProps.load(fis);
		} catch (IOException ioe) {
		} finally {
			if (fis != null) {
				try{fis.close();}catch (IOException ioe){}
			}
		}
    	return currentProps;
    }
    
    /**
     * Write failures are ignored, so the in-memory logger levels set before this call stay in
     * effect even if the file is not updated.
     */
    private static void writeLoggersFile(Properties prop)
    {
        FileOutputStream out = null;
        try
		{
        	out = new FileOutputStream(new File (JournalLogger._configDir, "loggers.cnf"));
		    prop.store(out, "Integration Server logger settings");
		    out.flush();
		}
		catch (IOException ie) {}
		finally
		{
			if (out != null)
			{
				try{out.close();}catch(IOException e){}
			}
		}
    }

    /**
     * Returns a single component named "SERVER".
     */
    static Values[] buildComps() {
		Values val = new Values();
		val.put("dbgComp", "SERVER");
		Values[] ret = {val};
		return ret;
    }


    /**
     * Gaps are skipped. Only the enabled flag changes, and logger levels are left as they are.
     */
    static void enableAllFacilities()
    {
        for( FacilityInfo nextFac : FAC_TABLE )
        {
            if( nextFac != null )
                nextFac.enabled = true;
        }
    }


    static void disableAllFacilities()
    {
        for( FacilityInfo nextFac : FAC_TABLE )
        {
            if( nextFac != null )
                nextFac.enabled = false;
        }
    }


    public ArrayList<String> getISProductIDs() {
    	if(IS_PRODUCT_IDS == null) {
    		initIDs();
    	}
		
		return FacilityInfo.IS_PRODUCT_IDS;
	}


	public ArrayList<String> getBasisComponentProductIDs() {
		if(COMP_PRODUCT_IDS == null) {
    		initIDs();
    	}
		return FacilityInfo.COMP_PRODUCT_IDS;
	}
    
    /**
     * Fills desc for each non-null entry from the default-locale bundle. A missing bundle or key
     * leaves the description empty and throws nothing.
     */
    static void initFacilityDescriptions()
    {
        try {
            // Read in descriptions from the resource bundle, keyed by
            // facility code.
            ResourceBundle rb = ResourceBundle.getBundle(FAC_DESC_BUNDLE_NAME);
            for (int i=0; i<FAC_TABLE.length; i++) {
                try {
                    if (FAC_TABLE[i] != null) {
                        FAC_TABLE[i].desc = rb.getString(Integer.toString(i));
                    }
                } catch (MissingResourceException e) {
                }
            }
        } catch (MissingResourceException me) {
            // cannot do anything -- we don't want to throw exception here
        }
    }


    /**
     *  Supplies a facility code boolean validity.
     *
     *  @param facility     A facility code.
     */
    public static boolean isValidCode(int facility)
    {
        return (facility >= 0 && facility < FAC_TABLE.length
            && FAC_TABLE[facility] != null);
    }


    /**
     *  Supplies a lookup facility with a facility code to supply the
     *  facility information.
     *
     *  @param facility     A facility code to do a look up for.
     *
     *  @return     Returns a facility info object.
     */
    public static FacilityInfo lookup( int facility )
    {
        // Codes past the end of the table fall back to entry 0. A negative code still indexes the
        // array directly and throws ArrayIndexOutOfBoundsException. A code that lands on a gap in
        // the table returns null, so callers that dereference the result need a code that passes
        // isValidCode.
        if (facility >= FAC_TABLE.length) {
            // unknown facility codes are mapped to facility 0x0000
            return FAC_TABLE[0];
        } else {
            return FAC_TABLE[facility];
        }
    }


    /**
     *  In ensures that a particular facility is enabled.
     *
     *  @param facility		The facility for the change.
     */
    public static void enableFacility( int facility )
    {
        // Out-of-range codes and gaps are ignored silently.
        if( facility >= 0 && facility < FAC_TABLE.length && FAC_TABLE[facility] != null )
            FAC_TABLE[facility].enabled = true;
    }


    /**
     *  Will disable a particular facility.
     *
     *  @param facility		The facility for the change.
     */
    public static void disableFacility( int facility )
    {
        // Out-of-range codes and gaps are ignored silently.
        if (facility >=0 && facility < FAC_TABLE.length && FAC_TABLE[facility] != null) {
            FAC_TABLE[facility].enabled = false;
        }
    }
}
