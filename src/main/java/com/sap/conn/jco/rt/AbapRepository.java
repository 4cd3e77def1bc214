/*
 * Loads function interfaces and record (structure and table) metadata from a remote ABAP system
 * over a JCo destination, building the parameter layouts of the remote query functions locally and
 * caching each result in the inherited repository. getFunctionTemplate and getRecordMetaData
 * return a cached entry when there is one. Otherwise they call the matching query method through a
 * wrapper that can switch once to an alternate destination and retry. The partner release number,
 * read once by getVersion, picks the remote function and row layout for each query and whether
 * Unicode lengths are requested. From release 462 on, record metadata is assembled by the
 * recursive constructMetaData, which walks dictionary field rows, builds nested records for
 * embedded structures and table types, and registers each one in the cache.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Jarm;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Query templates and the release number are built lazily per instance and then kept, so they
 * match the destination in use when first needed; switching to an alternate destination later does
 * not rebuild them.
 */
public class AbapRepository extends BasicRepository {

	/**
	 * Row layouts of the remote functions' tables and structures. Each add takes a field name, a
	 * type code, a length and offset in the first layout and a length and offset in the second
	 * layout, which the code fills for Unicode; setRecordLength gives both totals. In funint_v2
	 * each character field doubles in the second layout while the 4-byte numbers keep their size:
	 * PARAMETER sits at 1 with length 30 and at 2 with length 60, POSITION at 92 and at 184, and
	 * the totals are 216 and 404.
	 */
	protected static final DefaultRecordMetaData funint_v2;
	protected static final DefaultRecordMetaData fields_v2;
	
	/**
	 * The 300-range PARAMS layout has 10-character TABNAME and FIELDNAME columns, no OPTIONAL
	 * column and no second layout (all zeros there), so optional parameters for those releases are
	 * found by a separate call in queryFunctionTemplate.
	 */
	protected static final DefaultRecordMetaData funint_v3;
	protected static final DefaultRecordMetaData fields_v3;
	protected static final DefaultRecordMetaData rsimp_v3;
	protected static final DefaultRecordMetaData rstbl_v3;
	
	/**
	 * Header record returned in X030L_WA. The code reads only column 7 (TABLEN) as the record
	 * length, column 11 (TABTYPE) and the first byte of column 16 (FLAG3), and these indexes are
	 * the same in x030l_v5, so the same reads work with either layout.
	 */
	protected static final DefaultRecordMetaData x030l_v4;
	protected static final DefaultRecordMetaData dfies_v4;
	protected static final DefaultRecordMetaData ddtypelist_v4;
	
	protected static final DefaultRecordMetaData dfies_v5;
	protected static final DefaultRecordMetaData x030l_v5;
	protected static final DefaultRecordMetaData ddtypelist_v5;
	
	static {

		funint_v2 = new DefaultRecordMetaData("RFC_FUNINT", 12);
		funint_v2.add("PARAMCLASS",  0, 1, 0, 2, 0);
		funint_v2.add("PARAMETER",   0, 30, 1, 60, 2);
		funint_v2.add("TABNAME",     0, 30, 31, 60, 62);
		funint_v2.add("FIELDNAME",   0, 30, 61, 60, 122);
		funint_v2.add("EXID",        0, 1, 91, 2, 182);
		funint_v2.add("POSITION",    8, 4, 92, 4, 184);
		funint_v2.add("OFFSET",      8, 4, 96, 4, 188);
		funint_v2.add("INTLENGTH",   8, 4, 100, 4, 192);
		funint_v2.add("DECIMALS",    8, 4, 104, 4, 196);
		funint_v2.add("DEFAULT",     0, 21, 108, 42, 200);
		funint_v2.add("PARAMTEXT",   0, 79, 129, 158, 242);
		funint_v2.add("OPTIONAL",    0, 1, 208, 2, 400);
		funint_v2.setRecordLength(216, 404);
		funint_v2.lock();
		
		// Rows of RFC_GET_STRUCTURE_DEFINITION for the 200 range; queryRecordMetaData reads
		// FIELDNAME (1), OFFSET (3), INTLENGTH (4), DECIMALS (5) and EXID (6).
		fields_v2 = new DefaultRecordMetaData("RFC_FIELDS", 7);
		fields_v2.add("TABNAME",     0, 30, 0, 0, 0);
		fields_v2.add("FIELDNAME",   0, 30, 30, 0, 0);
		fields_v2.add("POSITION",    8, 4, 60, 0, 0);
		fields_v2.add("OFFSET",      8, 4, 64, 0, 0);
		fields_v2.add("INTLENGTH",   8, 4, 68, 0, 0);
		fields_v2.add("DECIMALS",    8, 4, 72, 0, 0);
		fields_v2.add("EXID",        0, 1, 76, 0, 0);
		fields_v2.setRecordLength(77, 0);
		fields_v2.lock();
		
		funint_v3 = new DefaultRecordMetaData("RFC_FUNINT", 11);
		funint_v3.add("PARAMCLASS",  0, 1, 0, 0, 0);
		funint_v3.add("PARAMETER",   0, 30, 1, 0, 0);
		funint_v3.add("TABNAME",     0, 10, 31, 0, 0);
		funint_v3.add("FIELDNAME",   0, 10, 41, 0, 0);
		funint_v3.add("EXID",        0, 1, 51, 0, 0);
		funint_v3.add("POSITION",    8, 4, 52, 0, 0);
		funint_v3.add("OFFSET",      8, 4, 56, 0, 0);
		funint_v3.add("INTLENGTH",   8, 4, 60, 0, 0);
		funint_v3.add("DECIMALS",    8, 4, 64, 0, 0);
		funint_v3.add("DEFAULT",     0, 21, 68, 0, 0);
		funint_v3.add("PARAMTEXT",   0, 79, 89, 0, 0);
		funint_v3.setRecordLength(168, 0);
		funint_v3.lock();
		
		fields_v3 = new DefaultRecordMetaData("RFC_FIELDS", 7);
		fields_v3.add("TABNAME",     0, 10, 0, 0, 0);
		fields_v3.add("FIELDNAME",   0, 10, 10, 0, 0);
		fields_v3.add("POSITION",    8, 4, 20, 0, 0);
		fields_v3.add("OFFSET",      8, 4, 24, 0, 0);
		fields_v3.add("INTLENGTH",   8, 4, 28, 0, 0);
		fields_v3.add("DECIMALS",    8, 4, 32, 0, 0);
		fields_v3.add("EXID",        0, 1, 36, 0, 0);
		fields_v3.setRecordLength(40, 0);
		fields_v3.lock();
		
		// Rows of the two FUNCTION_IMPORT_INTERFACE tables; the function-interface query reads
		// only PARAMETER (column 0) and OPTIONAL, which is column 4 in RSIMP and column 3 in
		// RSTBL.
		rsimp_v3 = new DefaultRecordMetaData("RSIMP", 8);
		rsimp_v3.add("PARAMETER",          0, 30, 0, 0, 0);
		rsimp_v3.add("DBFIELD",            0, 26, 30, 0, 0);
		rsimp_v3.add("DEFAULT",            0, 21, 56, 0, 0);
		rsimp_v3.add("TYPES",              0, 1, 77, 0, 0);
		rsimp_v3.add("OPTIONAL",           0, 1, 78, 0, 0);
		rsimp_v3.add("REFERENCE",          0, 1, 79, 0, 0);
		rsimp_v3.add("CHANGING",           0, 1, 80, 0, 0);
		rsimp_v3.add("TYP",                0, 30, 81, 0, 0);
		rsimp_v3.setRecordLength(112, 0);
		rsimp_v3.lock();

		rstbl_v3 = new DefaultRecordMetaData("RSTBL", 5);
		rstbl_v3.add("PARAMETER",          0, 30, 0, 0, 0);
		rstbl_v3.add("DBSTRUCT",           0, 26, 30, 0, 0);
		rstbl_v3.add("TYPES",              0, 1, 56, 0, 0);
		rstbl_v3.add("OPTIONAL",           0, 1, 57, 0, 0);
		rstbl_v3.add("TYP",                0, 30, 58, 0, 0);
		rstbl_v3.setRecordLength(88, 0);
		rstbl_v3.lock();
		
		x030l_v4 = new DefaultRecordMetaData("X030L", 25);
		x030l_v4.add("TABNAME",		0, 30, 0, 0, 0);
		x030l_v4.add("DBASE",		0, 1, 30, 0, 0);
		x030l_v4.add("UUID",		4, 16, 31, 0, 0);
		x030l_v4.add("CRSTAMP",		0, 14, 47, 0, 0);
		x030l_v4.add("ABSTAMP",		0, 14, 61, 0, 0);
		x030l_v4.add("DYSTAMP",		0, 14, 75, 0, 0);
		x030l_v4.add("FLDCNT",		4, 2, 89, 0, 0);
		x030l_v4.add("TABLEN",		4, 2, 91, 0, 0);
		x030l_v4.add("KEYCNT",		4, 1, 93, 0, 0);
		x030l_v4.add("KEYLEN",		4, 1, 94, 0, 0);
		x030l_v4.add("CLPOS",		4, 1, 95, 0, 0);
		x030l_v4.add("TABTYPE",		0, 1, 96, 0, 0);
		x030l_v4.add("TABFORM",		0, 1, 97, 0, 0);
		x030l_v4.add("REFNAME",		0, 30, 98, 0, 0);
		x030l_v4.add("FLAGBYTE",	4, 1, 128, 0, 0);
		x030l_v4.add("EXROUT",		4, 1, 129, 0, 0);
		x030l_v4.add("FLAG3",		4, 1, 130, 0, 0);
		x030l_v4.add("FLAG4",		4, 1, 131, 0, 0);
		x030l_v4.add("FLAG5",		4, 1, 132, 0, 0);
		x030l_v4.add("FLAG6",		4, 1, 133, 0, 0);
		x030l_v4.add("BUFSTATE",	0, 1, 134, 0, 0);
		x030l_v4.add("BUFPARM",		4, 2, 135, 0, 0);
		x030l_v4.add("ALIGN",		4, 1, 137, 0, 0);
		x030l_v4.add("POINTERLG",	4, 1, 138, 0, 0);
		x030l_v4.add("UNICODELG",	4, 1, 139, 0, 0);
		x030l_v4.setRecordLength(140, 0);
		x030l_v4.lock();

		// Field rows of DDIF_FIELDINFO_GET. The record builders read FIELDNAME (1), OFFSET (4),
		// DOMNAME (5), ROLLNAME (6), INTLEN (9), DECIMALS (11), DATATYPE (12), INTTYPE (13) and
		// FIELDTEXT (27). In the second layout character columns double, e.g. FIELDNAME 30 at 30
		// becomes 60 at 60, and the numeric columns listed here double as well, POSITION 4 at 61
		// becoming 8 at 122.
		dfies_v4  = new DefaultRecordMetaData("DFIES", 42);
		dfies_v4.add("TABNAME",		0, 30, 0, 60, 0);
		dfies_v4.add("FIELDNAME",	0, 30, 30, 60, 60);
		dfies_v4.add("LANGU",		0, 1, 60, 2, 120);
		dfies_v4.add("POSITION",	6, 4, 61, 8, 122);
		dfies_v4.add("OFFSET",		6, 6, 65, 12, 130);
		dfies_v4.add("DOMNAME",		0, 30, 71, 60, 142);
		dfies_v4.add("ROLLNAME",	0, 30, 101, 60, 202);
		dfies_v4.add("CHECKTABLE",	0, 30, 131, 60, 262);
		dfies_v4.add("LENG",		6, 6, 161, 12, 322);
		dfies_v4.add("INTLEN",		6, 6, 167, 12, 334);
		dfies_v4.add("OUTPUTLEN",	6, 6, 173, 12, 346);
		dfies_v4.add("DECIMALS",	6, 6, 179, 12, 358);
		dfies_v4.add("DATATYPE",	0, 4, 185, 8, 370);
		dfies_v4.add("INTTYPE",		0, 1, 189, 2, 378);
		dfies_v4.add("REFTABLE",	0, 30, 190, 60, 380);
		dfies_v4.add("REFFIELD",	0, 30, 220, 60, 440);
		dfies_v4.add("PRECFIELD",	0, 30, 250, 60, 500);
		dfies_v4.add("AUTHORID",	0, 3, 280, 6, 560);
		dfies_v4.add("MEMORYID",	0, 20, 283, 40, 566);
		dfies_v4.add("LOGFLAG",		0, 1, 303, 2, 606);
		dfies_v4.add("MASK",		0, 20, 304, 40, 608);
		dfies_v4.add("MASKLEN",		6, 4, 324, 8, 648);
		dfies_v4.add("CONVEXIT",	0, 5, 328, 10, 656);
		dfies_v4.add("HEADLEN",		6, 2, 333, 4, 666);
		dfies_v4.add("SCRLEN1",		6, 2, 335, 4, 670);
		dfies_v4.add("SCRLEN2",		6, 2, 337, 4, 674);
		dfies_v4.add("SCRLEN3",		6, 2, 339, 4, 678);
		dfies_v4.add("FIELDTEXT",	0, 60, 341, 120, 682);
		dfies_v4.add("REPTEXT",		0, 55, 401, 110, 802);
		dfies_v4.add("SCRTEXT_S",	0, 10, 456, 20, 912);
		dfies_v4.add("SCRTEXT_M",	0, 20, 466, 40, 932);
		dfies_v4.add("SCRTEXT_L",	0, 40, 486, 80, 972);
		dfies_v4.add("KEYFLAG",		0, 1, 526, 2, 1052);
		dfies_v4.add("LOWERCASE",	0, 1, 527, 2, 1054);
		dfies_v4.add("MAC",		    0, 1, 528, 2, 1056);
		dfies_v4.add("GENKEY",		0, 1, 529, 2, 1058);
		dfies_v4.add("NOFORKEY",	0, 1, 530, 2, 1060);
		dfies_v4.add("VALEXI",		0, 1, 531, 2, 1062);
		dfies_v4.add("NOAUTHCH",	0, 1, 532, 2, 1064);
		dfies_v4.add("SIGN",		0, 1, 533, 2, 1066);
		dfies_v4.add("DYNPFLD",		0, 1, 534, 2, 1068);
		dfies_v4.add("F4AVAILABL",	0, 1, 535, 2, 1070);
		dfies_v4.setRecordLength(536, 1072);
		dfies_v4.lock();
		
		// Line-type descriptions returned in LINES_DESCR: TYPENAME (0), TYPEKIND (1) and FIELDS
		// (2). The FIELDS entry carries dfies_v4 as its row record, so each row holds its own
		// nested table of field rows.
		ddtypelist_v4 = new DefaultRecordMetaData("DDTYPELIST", 3);
		ddtypelist_v4.add("TYPENAME",		0, 30, 0, 60, 0);
		ddtypelist_v4.add("TYPEKIND",		0, 4, 30, 8, 60);
		ddtypelist_v4.add("FIELDS",			99, 8, 34, 8, 72, 0, null, dfies_v4, null);
		ddtypelist_v4.setRecordLength(48, 80);
		ddtypelist_v4.lock();
		
		// Header layout used from release 500: TABLEN and KEYLEN are wider and COMPCNT and LEAFCNT
		// are appended, which moves later offsets, but the column indexes the code reads stay the
		// same.
		x030l_v5 = new DefaultRecordMetaData("X030L", 27);

		x030l_v5.add("TABNAME",   	0, 30, 0, 60, 0);
		x030l_v5.add("DBASE",     	0, 1, 30, 2, 60);
		x030l_v5.add("UUID",      	4, 16, 31, 16, 62);
		x030l_v5.add("CRSTAMP",   	0, 14, 47, 28, 78);
		x030l_v5.add("ABSTAMP",   	0, 14, 61, 28, 106);
		x030l_v5.add("DYSTAMP",   	0, 14, 75, 28, 134);
		x030l_v5.add("FLDCNT",    	4, 2, 89, 2, 162);
		x030l_v5.add("TABLEN",    	4, 4, 91, 4, 164);
		x030l_v5.add("KEYCNT",    	4, 1, 95, 1, 168);
		x030l_v5.add("KEYLEN",    	4, 2, 96, 2, 169);
		x030l_v5.add("CLPOS",     	4, 1, 98, 1, 171);
		x030l_v5.add("TABTYPE",   	0, 1, 99, 2, 172);
		x030l_v5.add("TABFORM",   	0, 1, 100, 2, 174);
		x030l_v5.add("REFNAME",   	0, 30, 101, 60, 176);
		x030l_v5.add("FLAGBYTE",  	4, 1, 131, 1, 236);
		x030l_v5.add("EXROUT",    	4, 1, 132, 1, 237);
		x030l_v5.add("FLAG3",     	4, 1, 133, 1, 238);
		x030l_v5.add("FLAG4",     	4, 1, 134, 1, 239);
		x030l_v5.add("FLAG5",     	4, 1, 135, 1, 240);
		x030l_v5.add("FLAG6",     	4, 1, 136, 1, 241);
		x030l_v5.add("BUFSTATE",  	0, 1, 137, 2, 242);
		x030l_v5.add("BUFPARM",   	4, 2, 138, 2, 244);
		x030l_v5.add("ALIGN",     	4, 1, 140, 1, 246);
		x030l_v5.add("POINTERLG", 	4, 1, 141, 1, 247);
		x030l_v5.add("UNICODELG", 	4, 1, 142, 1, 248);
		x030l_v5.add("COMPCNT",   	4, 2, 143, 2, 249);
		x030l_v5.add("LEAFCNT",   	4, 2, 145, 2, 251);
		x030l_v5.setRecordLength(147, 254);
		x030l_v5.lock();
		
		// Extends the DFIES rows with COMPTYPE (column 42) and LFIELDNAME (column 43), which
		// constructMetaData needs; only the layouts chosen from release 462 on carry them. The
		// count of 44 is the 42 copied fields plus these two, and the new columns start where
		// dfies_v4 ended, at 536 and at 1072.
		dfies_v5 = new DefaultRecordMetaData("DFIES", 44);
		dfies_v5.copy(dfies_v4);
		dfies_v5.add("COMPTYPE",          0, 1, 536, 2, 1072);
		dfies_v5.add("LFIELDNAME",        0, 132, 537, 264, 1074);
		dfies_v5.setRecordLength(669, 1338);
		dfies_v5.lock();
		
		// Same as ddtypelist_v4, but each nested FIELDS table has the extended dfies_v5 rows, so
		// nested line types also carry COMPTYPE and LFIELDNAME.
		ddtypelist_v5 = new DefaultRecordMetaData("DDTYPELIST", 3);
		ddtypelist_v5.add("TYPENAME",		0, 30, 0, 60, 0);
		ddtypelist_v5.add("TYPEKIND",		0, 4, 30, 8, 60);
		ddtypelist_v5.add("FIELDS",			99, 8, 34, 8, 72, 0, null, dfies_v5, null);
		ddtypelist_v5.setRecordLength(48, 80);
		ddtypelist_v5.lock();
	}
	
	/**
	 * Parameter list layouts of the remote functions. In the scalar entries the third and fourth
	 * arguments give one length per layout, e.g. TABNAME 30 and 60 for the 200 range against 10
	 * and 20 for the 300 range.
	 */
	protected static final DefaultListMetaData getStructureDefinitionImports_v2;
	protected static final DefaultListMetaData getStructureDefinitionImports_v3;
	protected static final DefaultListMetaData getStructureDefinitionExports;
	protected static final DefaultListMetaData getStructureDefinitionTables_v2;
	protected static final DefaultListMetaData getStructureDefinitionTables_v3;
	
	protected static final DefaultListMetaData getFunctionInterfaceImports;
	protected static final DefaultListMetaData getFunctionInterfaceExports;
	protected static final DefaultListMetaData getFunctionInterfaceTables_v2;
	protected static final DefaultListMetaData getFunctionInterfaceTables_v3;
	protected static final DefaultListMetaData getFunctionInterfaceTables_v4;
	protected static final DefaultListMetaData getFunctionInterfaceTables_v5;

	protected static final DefaultListMetaData ddifFieldInfoGetImports;
	protected static final DefaultListMetaData ddifFieldInfoGetExports_v4;
	protected static final DefaultListMetaData ddifFieldInfoGetExports_v462;
	protected static final DefaultListMetaData ddifFieldInfoGetExports_v5;
	
	protected static final DefaultListMetaData ddifFieldInfoGetTables_v4;
	protected static final DefaultListMetaData ddifFieldInfoGetTables_v5;
	
	/**
	 * Sent in the UCLEN import. The first DDIF_FIELDINFO_GET call of a pair passes
	 * ddifFieldInfoGetNUC, and its results fill the first length slot. The second passes
	 * ddifFieldInfoGetUC, and its results fill the Unicode slot. Both arrays are shared statics
	 * and must stay unchanged.
	 */
	protected static final byte[] ddifFieldInfoGetNUC = new byte[] {1};
	protected static final byte[] ddifFieldInfoGetUC =  new byte[] {2};
	
	protected static final DefaultListMetaData functionImportInterfaceImports;
	protected static final DefaultListMetaData functionImportInterfaceTables;
	
	static {
		
		// The two STRDEFIMP variants differ only in TABNAME width, matching the RFC_FIELDS layouts
		// they are paired with in getRfcGetStructureDefinitionTemplate.
		getStructureDefinitionImports_v2 = new DefaultListMetaData("STRDEFIMP", 1);
		getStructureDefinitionImports_v2.add("TABNAME", 0, 30, 60, 2);
		getStructureDefinitionImports_v2.lock();
		
		getStructureDefinitionImports_v3 = new DefaultListMetaData("STRDEFIMP", 1);
		getStructureDefinitionImports_v3.add("TABNAME", 0, 10, 20, 2);
		getStructureDefinitionImports_v3.lock();
		
		getStructureDefinitionExports = new DefaultListMetaData("STRDEFEXP", 1);
		getStructureDefinitionExports.add("TABLENGTH", 8, 4, 4, 4);
		getStructureDefinitionExports.lock();
		
		getStructureDefinitionTables_v2 = new DefaultListMetaData("STRDEFTAB", 1);
		getStructureDefinitionTables_v2.add("FIELDS", 99, fields_v2, 0);
		getStructureDefinitionTables_v2.lock();
		
		getStructureDefinitionTables_v3 = new DefaultListMetaData("STRDEFTAB", 1);
		getStructureDefinitionTables_v3.add("FIELDS", 99, fields_v3, 0);
		getStructureDefinitionTables_v3.lock();

		// FUNCNAME is import 0 and NONE_UNICODE_LENGTH import 1; queryFunctionTemplate sets import
		// 1 to "X" only when containsUnicodeInfo is true.
		getFunctionInterfaceImports = new DefaultListMetaData("FUNINTIMP", 2);
		getFunctionInterfaceImports.add("FUNCNAME",             0, 30, 60, 2);
		getFunctionInterfaceImports.add("NONE_UNICODE_LENGTH",  0,  1,  2, 3);

		getFunctionInterfaceImports.lock();
		// The single export REMOTE_BASXML_SUPPORTED is attached only to the template for releases
		// 710 and later, and its value becomes the supportsASXML flag of the built template.
		getFunctionInterfaceExports = new DefaultListMetaData("FUNINTEXP", 1);
		getFunctionInterfaceExports.add("REMOTE_BASXML_SUPPORTED", 0,  1,  2, 4);
		getFunctionInterfaceExports.lock();
		getFunctionInterfaceTables_v2 = new DefaultListMetaData("FUNINTTAB", 1);	
		getFunctionInterfaceTables_v2.add("PARAMS", 99, funint_v2, 0);
		getFunctionInterfaceTables_v2.lock();

		getFunctionInterfaceTables_v3 = new DefaultListMetaData("FUNINTTAB", 1);
		getFunctionInterfaceTables_v3.add("PARAMS", 99, funint_v3, 0);
		getFunctionInterfaceTables_v3.lock();
		
		// Releases from 400 on reuse the 200-range PARAMS layout, including its OPTIONAL column 11
		// and doubled second layout, so all three names refer to one locked object.
		getFunctionInterfaceTables_v4 = getFunctionInterfaceTables_v2;
		getFunctionInterfaceTables_v5 = getFunctionInterfaceTables_v4;
				
		functionImportInterfaceImports = new DefaultListMetaData("FUNIMPINTIMP", 1);
		functionImportInterfaceImports.add("FUNCNAME", 0, 30, 0, 2);
		functionImportInterfaceImports.lock();
		
		functionImportInterfaceTables = new DefaultListMetaData("FUNIMPINTTAB", 2);
		functionImportInterfaceTables.add("IMPORT_PARAMETER",  99, rsimp_v3, 0);
		functionImportInterfaceTables.add("TABLES_PARAMETER",  99, rstbl_v3, 0);
		functionImportInterfaceTables.lock();
		
		// DDIF_FIELDINFO_GET imports: TABNAME (0); ALL_TYPES (1), which every caller sets to "X";
		// LFIELDNAME (2), set only to ask for a single field; and UCLEN (3), which carries one of
		// the two byte arrays above or is switched off.
		ddifFieldInfoGetImports = new DefaultListMetaData("DDIFIMP", 4);
		ddifFieldInfoGetImports.add("TABNAME",     0,  30,  60, 2);
		ddifFieldInfoGetImports.add("ALL_TYPES",   0,   1,   2, 3);
		ddifFieldInfoGetImports.add("LFIELDNAME",  0, 132, 264, 3);
		ddifFieldInfoGetImports.add("UCLEN",       4,   1,   1, 3);
		ddifFieldInfoGetImports.lock();
		
		// The export variants differ only in row layouts. Below 462, DFIES lacks COMPTYPE and
		// LFIELDNAME. From 462 to 499, DFIES is extended while X030L keeps the old form. From 500,
		// both are extended. Export indexes are DFIES_WA (0), X030L_WA (1), DDOBJTYPE (2) and
		// LINES_DESCR (3).
		ddifFieldInfoGetExports_v4 = new DefaultListMetaData("DDIFEXP", 4);
		ddifFieldInfoGetExports_v4.add("DFIES_WA",       17, dfies_v4, 4);
		ddifFieldInfoGetExports_v4.add("X030L_WA",       17, x030l_v4, 4);
		ddifFieldInfoGetExports_v4.add("DDOBJTYPE",      0,  31, 62, 4);
		ddifFieldInfoGetExports_v4.add("LINES_DESCR",    99, ddtypelist_v4, 4);
		ddifFieldInfoGetExports_v4.lock();
		
		ddifFieldInfoGetExports_v462 = new DefaultListMetaData("DDIFEXP", 4);
		ddifFieldInfoGetExports_v462.add("DFIES_WA",       17, dfies_v5, 4);
		ddifFieldInfoGetExports_v462.add("X030L_WA",       17, x030l_v4, 4);
		ddifFieldInfoGetExports_v462.add("DDOBJTYPE",      0,  31, 62, 4);
		ddifFieldInfoGetExports_v462.add("LINES_DESCR",    99, ddtypelist_v5, 4);
		ddifFieldInfoGetExports_v462.lock();
		
		// DFIES_TAB is table 0 in both variants; callers that need only the header switch it off.
		ddifFieldInfoGetTables_v4 = new DefaultListMetaData("DDIFTAB", 1);
		ddifFieldInfoGetTables_v4.add("DFIES_TAB",       99, dfies_v4, 0);
		ddifFieldInfoGetTables_v4.lock();
		
		ddifFieldInfoGetExports_v5 = new DefaultListMetaData("DDIFEXP", 4);
		ddifFieldInfoGetExports_v5.add("DFIES_WA",       17, dfies_v5, 4);
		ddifFieldInfoGetExports_v5.add("X030L_WA",       17, x030l_v5, 4);
		ddifFieldInfoGetExports_v5.add("DDOBJTYPE",      0,  31, 62, 4);
		ddifFieldInfoGetExports_v5.add("LINES_DESCR",    99, ddtypelist_v5, 4);
		ddifFieldInfoGetExports_v5.lock();
		
		ddifFieldInfoGetTables_v5 = new DefaultListMetaData("DDIFTAB", 1);
		ddifFieldInfoGetTables_v5.add("DFIES_TAB",       99, dfies_v5, 0);
		ddifFieldInfoGetTables_v5.lock();
	}
	
	/**
	 * Partner release number; 0 means not read yet or the last read failed. Only releases above
	 * 463 get Unicode lengths, e.g. 620 sets containsUnicodeInfo and 462 does not.
	 */
	protected int repository_version = 0;
	/**
	 * Destination used by every query; while it is null both query methods throw error 106.
	 * changeDestination, addDestination and removeDestination replace it while holding the lock of
	 * availableDestinations.
	 */
	protected InternalDestination destination = null;
	/**
	 * Alternates rotated in by changeDestination; a destination promoted to current is taken out
	 * of this list. Access is synchronized on the list itself.
	 */
	LinkedList<InternalDestination> availableDestinations;
	
	/**
	 * Built on first use from the release known then, and reused; each query takes a new function
	 * from them, so import values and setActive changes of one call do not carry into the next.
	 */
	JCoFunctionTemplate getFunctionInterfaceTemplate;
	JCoFunctionTemplate functionImportInterfaceTemplate;
	JCoFunctionTemplate getStructureDefinitionTemplate;
	JCoFunctionTemplate ddifFieldInfoGetTemplate; 
	/**
	 * Release string of the destination given at construction, returned by getMetaDataRelease; it
	 * is not updated when the destination changes.
	 */
	String partnerRelease = null;
	
	/**
	 * Parallel to ABAP_EXIDS: when a parameter's EXID gives no JCo type, a TABNAME equal to
	 * ABAP_TYPES[j] is typed from ABAP_EXIDS[j]. For example TABNAME "STRING" is at index 10, so
	 * the character 'g' at index 10 goes to getJCOType. Both arrays must keep the same length and
	 * order.
	 */
	protected static final String[] ABAP_TYPES = new String[] {
		"b", "I", "P", "D", "N", "T", "C", "F", "s", "X",
		"STRING", "XSTRING", "u", "v", "h", "DECFLOAT16", "DECFLOAT34",
	};
	protected static final char[] ABAP_EXIDS = new char[] {
		'b', 'I', 'P', 'D', 'N', 'T', 'C', 'F', 's', 'X',
		'g', 'y', 'u', 'v', 'h', 'a', 'e', 
	};
	

	/**
	 * Creates a repository with no destination and no alternates list, so both query methods throw
	 * error 106 until a destination is set.
	 */
	protected AbapRepository(String name) {
		super(name, true);
	}

	/**
	 * Casts to InternalDestination, so any other JCoDestination implementation fails here with a
	 * ClassCastException.
	 */
	protected AbapRepository(String name, JCoDestination destination) throws JCoException {
		this(name, (InternalDestination) destination);
	}

	/**
	 * With a non-null destination this reads the release string and, through getVersion, opens a
	 * connection to read the release number. With null, both stay unset and containsUnicodeInfo is
	 * false.
	 */
	protected AbapRepository(String name, InternalDestination destination) throws JCoException {
		super(name, false);
		if (destination != null) {
			this.destination = destination;
			partnerRelease = destination.getAttributes().getPartnerRelease();
		}
		this.availableDestinations = new LinkedList<InternalDestination>();
		this.containsUnicodeInfo = getVersion() > 463;
	}

	/**
	 * The partner release is read once and cached, and sets whether Unicode lengths are asked for.
	 * Errors are swallowed, so the value stays 0 and the lookup is tried again on the next call.
	 */
	protected final int getVersion() {
		// Once a nonzero number is stored, later calls return it without locking or connecting.
		if (repository_version == 0) {
			synchronized (this) {
				if (destination != null) {
					ClientConnection client = null;
					try {
						// A pooled connection is taken only to read the partner release attributes
						// and is given back in finally, where a failure to release it is ignored.
						client = ConnectionManager.getConnectionManager().getClient(destination, true);
						repository_version = client.getAttributes().getPartnerReleaseNumber();
						containsUnicodeInfo = repository_version > 463;
					} catch (Throwable t) {
					} finally {
						if (client != null) {
							try {
								ConnectionManager.getConnectionManager().releaseClient(client);
							} catch (JCoException je) {
								// nothing to do here
							}
						}
					}
				}
			}
		}
		return repository_version;
	}
	
	/**
	 * Calls queryFunctionTemplate once more on an alternate destination when the first call fails
	 * with exception group 102 or 104. With current A and alternates [B, C], a group-102 failure
	 * makes B current and leaves [C, A]. The retry then runs on B, and the switch stays in place
	 * for later queries. With no alternate, or if the retry throws anything, the first exception
	 * is rethrown; other groups are rethrown at once.
	 */
	protected JCoFunctionTemplate queryFunctionTemplateWithRetry(String function_name) throws JCoException {
		JCoFunctionTemplate meta = null;
		try {
			meta = queryFunctionTemplate(function_name);
		} catch (JCoException first_ex) {
			switch(first_ex.getGroup()) {
			case 102:
			case 104:
				try {
					if (changeDestination()) {
						meta = queryFunctionTemplate(function_name);
					} else {
						// throw first exception
						throw first_ex;
					}
				}
				// ignoring all further exceptions and throw first exception
				catch (Exception ex) {
					throw first_ex;
				}
				break;

			default:
				throw first_ex;
			}
		}
		return meta;
	}

	/**
	 * Same retry rule as queryFunctionTemplateWithRetry, applied to queryRecordMetaData.
	 */
	protected JCoRecordMetaData queryRecordMetaDataWithRetry(String structure_name) throws JCoException {
		JCoRecordMetaData meta = null;
		try {
			meta = queryRecordMetaData(structure_name);
		} catch (JCoException first_ex) {
			switch(first_ex.getGroup()) {
			case 102:
			case 104:
				try {
					if (changeDestination()) {
						meta = queryRecordMetaData(structure_name);
					} else {
						// throw first exception
						throw first_ex;
					}
				}
				// ignoring all further exceptions and throw first exception
				catch (Exception ex) {
					throw first_ex;
				}
				break;

			default:
				throw first_ex;
			}
		}
		return meta;
	}
	
	@Override
	public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
		JCoFunctionTemplate template = null;
		template = super.getFunctionTemplate(functionName);
		if (template != null)
			return template;
		JCoException exc = null;
		try {
			template = queryFunctionTemplateWithRetry(functionName);
		} catch (AbapException ae) {
			if (!"FU_NOT_FOUND".equalsIgnoreCase(ae.getKey())) {
				exc = ae;
			}
		}
		if (template != null) {
			super.addFunctionTemplate(template);
			template = super.getFunctionTemplate(functionName);
		}
		else if (exc != null) {
			throw exc;
		}
		return template;
	}
	
	@Override
	public JCoRecordMetaData getRecordMetaData(String recordName) throws JCoException {
		JCoRecordMetaData meta = null;
		meta = super.getRecordMetaData(recordName);
		if (meta != null)
			return meta;
		JCoException exc = null;
		try {
			meta = queryRecordMetaDataWithRetry(recordName);
		} catch (AbapException ae) {
			if (!"NOT_FOUND".equalsIgnoreCase(ae.getKey()) 
					&& !"TABLE_NOT_ACTIVE".equalsIgnoreCase(ae.getKey())) {
				exc = ae;
			}
		}
		if (meta != null) {
			JCoRecordMetaData saved = super.getRecordMetaData(recordName);
			if (saved != meta)
				super.addRecordMetaData(meta);
		}
		else if (exc != null) {
			throw exc;
		}
		return meta;
	}

	public final JCoFunctionTemplate queryFunctionTemplate(String functionName) throws JCoException {
		// Bit 1 of the runtime's internal mode turns on request monitoring; a failure to start it
		// is traced at level 4 and never stops the lookup.
		final int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		Jarm.Monitor jarm_monitor = null;
		if(Trace.isOn(64, true))
			Trace.fireTrace(64, "[JCoAPI] queryFunctionTemplate(" +
					functionName + ") for repository " + name + " using destination " +
					(destination != null ? destination.getDestinationName() : "null"));
		if ((mode & 1) != 0) {
			try {
				jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
				if (jarm_monitor != null) {
					jarm_monitor.startComponent();
				}
			} catch (Throwable th) {
				if (Trace.isOn(4))
					Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
			}
		}
		JCoTable funint = null;
		AbapFunctionTemplate functionTemplate = null;
		// A null destination fails with error 106 before any connection is taken.
		if (destination == null)
			throw new JCoException(106, "JCO_ERROR_RESOURCE",
					"Invalid destination reference encountered (destination is null)");
		// The release is read before the lookup takes its connection, as reading it takes one too.
		int version = getVersion();
		ClientConnection client = ConnectionManager.getConnectionManager().getClient(destination, true);
		try {
			// The interface function and its PARAMS layout are picked by release in
			// getRfcGetFunctionInterfaceTemplate, which is why getVersion runs first.
			JCoFunction rfcGetFunctionInterface = getRfcGetFunctionInterfaceTemplate().getFunction();
			rfcGetFunctionInterface.getImportParameterList().setValue(0, functionName);
			// Import 1 (NONE_UNICODE_LENGTH) is set to "X" only for releases above 463, as decided
			// in getVersion.
			if (containsUnicodeInfo)
			    rfcGetFunctionInterface.getImportParameterList().setValue(1, "X");
			client.execute(rfcGetFunctionInterface);
			// Table 0 (PARAMS) holds one row per parameter or exception; column 0 is its class
			// letter.
			funint = rfcGetFunctionInterface.getTableParameterList().getTable(0);
			int irow;
			
			boolean supportsASXML = false;
			int changingCount = 0;
			int importCount   = 0;
			int exportCount   = 0;
			int tableCount    = 0;
			int exceptionCount  = 0;
			// The first pass only counts rows per class, so each list can be created with its
			// exact size. For rows I, I, E, T, X it makes an import list of 2, an export list of
			// 1, a table list of 1 and an exception array of 1, while the changing list stays
			// null. Rows with other class letters are skipped in both passes.
			for (irow = 0; irow < funint.getNumRows(); ++irow) {
				funint.setRow(irow);
				char pclass = funint.getChar(0);
				switch(pclass) {
				case 'C':
					++changingCount;
					break;
				case 'E':
					++exportCount;
					break;
				case 'I':
					++importCount;
					break;
				case 'T':
					++tableCount;
					break;
				case 'X':
					++exceptionCount;
					break;
				default:
					break;
				}
			}
			DefaultListMetaData template_imports  = null;
			DefaultListMetaData template_exports  = null;
			DefaultListMetaData template_changing = null;
			DefaultListMetaData template_tables   = null;
			AbapExceptionModel[] exceptions = null;
			if (importCount > 0)
			    template_imports = new DefaultListMetaData("INPUT", importCount);
			if (exportCount > 0)
			    template_exports = new DefaultListMetaData("OUTPUT", exportCount);
			if (changingCount > 0)
			    template_changing = new DefaultListMetaData("CHANGING", changingCount);
			if (tableCount > 0)
			    template_tables = new DefaultListMetaData("TABLES", tableCount);
			if (exceptionCount > 0) {
				exceptions = new AbapExceptionModel[exceptionCount];
				// The count is reused as the fill index for the exceptions in the second pass.
				exceptionCount = 0;
			}
			for (irow = 0; irow < funint.getNumRows(); ++irow) {
				int ptype;
				int flags = 0;
				funint.setRow(irow);
				char pclass = funint.getChar(0);
				// Releases 201 to 459 read the trimmed DEFAULT column (9) here, and others read
				// the OPTIONAL column (11) of the 200-range layout. Either way, a first character
				// other than a blank marks the parameter optional further down.
				String pdflt = version > 200 && version < 460 ? funint.getString(9).trim() : funint.getString(11);
				String tabname = funint.getString(2);
				String fieldname = funint.getString(3);
				String stype = funint.getString(4);
				// EXID (column 4) holds a one-letter type code; an empty value is passed as a
				// blank, and the code treats a result of -1 as unknown.
				ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
				String sdefault = null;
				String descript = funint.getString(10).trim();
				descript = descript.length() > 0 ? descript : null;
				// check for generic parameter type
				if (ptype == -1 && (pclass == 'I' || pclass == 'E' || pclass == 'C')) {
					for(int j = 0; j < ABAP_TYPES.length && ptype == -1; j++) {
						if (tabname.equals(ABAP_TYPES[j]))
							ptype = AbstractMetaData.getJCOType(ABAP_EXIDS[j]);
					}
				} 
				// From release 462 on, unknown, structure and table types of rows that are neither
				// tables nor exceptions are resolved through DDIF_FIELDINFO_GET on the same
				// connection. A new function per row keeps the setActive changes below from
				// leaking between rows.
				if (version >= 462 && pclass != 'X'  && pclass != 'T' && (ptype == -1 || ptype == JCoMetaData.TYPE_STRUCTURE || ptype == JCoMetaData.TYPE_TABLE)) {
					// determine the type via the data dictionary
					JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
					JCoStructure dfies_wa = null;
					JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
					JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
					ddifImports.setValue(0, tabname);
					ddifImports.setValue(1, "X");
					// With a FIELDNAME, the single field is requested through LFIELDNAME, and only
					// DFIES_WA stays active among the exports. Its INTTYPE (column 13) gives the
					// type, and for a structure or table its ROLLNAME (column 6) replaces tabname
					// as the referenced type.
					if (fieldname.length() > 0) {
						// field type unknown
						ddifImports.setValue(2, fieldname);
						ddifImports.setActive(3, false);
						ddifExports.setActive(1, false);
						ddifExports.setActive(2, false);
						ddifExports.setActive(3, false);
						client.execute(ddifFieldInfoGet);
						dfies_wa = ddifExports.getStructure(0);
						stype = dfies_wa.getString(13);
						ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
						if (ptype == JCoMetaData.TYPE_STRUCTURE || ptype == JCoMetaData.TYPE_TABLE) {
							tabname = dfies_wa.getString(6);
						}
					}
					else if (ptype == -1 || ptype == JCoMetaData.TYPE_STRUCTURE) {
						// type still unknown but table name is given
						ddifImports.setActive(2, false);
						ddifImports.setActive(3, false);
						ddifExports.setActive(0, false);
						ddifExports.setActive(1, false);
						ddifExports.setActive(3, false);
						client.execute(ddifFieldInfoGet);
						String ddobjtype = ddifExports.getString(2);
						if (ddobjtype.equalsIgnoreCase("INTTAB") || 
								ddobjtype.equalsIgnoreCase("TRANSP") || 
								ddobjtype.equalsIgnoreCase("POOL") || 
								ddobjtype.equalsIgnoreCase("CLUSTER")) {
							ptype = JCoMetaData.TYPE_STRUCTURE;
						} else if (ddobjtype.equalsIgnoreCase("TTYP")) {
							ptype = JCoMetaData.TYPE_TABLE;
						} else {
							ptype = -1;
						}
					}
				}
				// The field name is kept only for elementary types, where it names the referenced
				// dictionary field; an empty one becomes null.
				switch(ptype) {
				case JCoMetaData.TYPE_STRUCTURE:
				case JCoMetaData.TYPE_TABLE:
				case -1:
					// fieldname not needed
					fieldname = null;
					break;
				default:
					if (fieldname.length() == 0)
						fieldname = null;
					break;
				}
				// The second pass builds each entry from the row: the name from column 1, the
				// INTLENGTH (7) and DECIMALS (8) columns, the flags, default and description, and
				// tabname as the referenced type if it is not empty.
				switch(pclass) {
				case 'C':
					flags |= JCoListMetaData.CHANGING_PARAMETER;
					if (pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
						flags |= JCoListMetaData.OPTIONAL_PARAMETER;
					}
					if (ptype == -1)
						ptype = JCoMetaData.TYPE_STRUCTURE;
					// Changing and import rows also take the trimmed DEFAULT column (9) as their
					// default value, null when empty; export and table rows carry no default.
					sdefault = funint.getString(9).trim();
					sdefault = sdefault.length() > 0 ? sdefault : null;
					template_changing.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, 
							descript, flags, tabname.length() == 0 ? null : tabname, fieldname, null); 
					break;
				case 'E':
					// Export rows are never marked optional, whatever the row's OPTIONAL or
					// DEFAULT column holds.
					flags |= 5;
					if (ptype == -1)
						ptype = JCoMetaData.TYPE_STRUCTURE;
					template_exports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, 
							descript, flags, tabname.length() == 0 ? null : tabname, fieldname, null); 
					break;
				case 'I':
					flags |= JCoListMetaData.IMPORT_PARAMETER;
					if (pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
						flags |= JCoListMetaData.OPTIONAL_PARAMETER;
					}	
					if (ptype == -1)
						ptype = JCoMetaData.TYPE_STRUCTURE;
					sdefault = funint.getString(9).trim();
					sdefault = sdefault.length() > 0 ? sdefault : null;
					template_imports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, 
							descript, flags, tabname.length() == 0 ? null : tabname, fieldname, null); 
					break;
				case 'T':
					// Table rows drop their field name and are always typed as tables; flags
					// restart at 0, and only the optional mark can be added.
					flags = 0;
					if (pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
						flags |= JCoListMetaData.OPTIONAL_PARAMETER;
					}
					ptype  = JCoMetaData.TYPE_TABLE;
					template_tables.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, 
							descript, flags, tabname.length() == 0 ? null : tabname, null, null); 
					break;
				case 'X':
					flags = 0;
					ptype  = JCoMetaData.TYPE_EXCEPTION;
					// An exception without text uses its own name as its description.
					if (descript == null)
						descript = funint.getString(1);
					exceptions[exceptionCount++] = new AbapExceptionModel(funint.getString(1), descript);
					break;
				default:
					break;
				}
			}

			// Releases above 463 get second-layout lengths. Character, date and time entries, and
			// entries with type code 6, double, e.g. a CHAR of 10 becomes 20. Structures and
			// tables take both lengths from their record metadata, or 0 if none is found. Other
			// types copy the first length.
			if (version > 463) {
				AbstractMetaData[] templates = new AbstractMetaData[4];
				templates[0] = template_imports;
				templates[1] = template_exports;
				templates[2] = template_changing;
				templates[3] = template_tables;
				for (int tidx = 0; tidx < templates.length; tidx++) {
					if (templates[tidx] != null) {
						int numFields = templates[tidx].numFields;
						for (int field = 0; field < numFields; field++) {
							switch (templates[tidx].type[field]) {
							case JCoMetaData.TYPE_CHAR :
							case JCoMetaData.TYPE_DATE :
							case JCoMetaData.TYPE_TIME :
							case 6 :
								templates[tidx].length[1][field] = (templates[tidx].length[0][field] * 2);
								break;							
							case JCoMetaData.TYPE_STRUCTURE :
							case JCoMetaData.TYPE_TABLE :
								// The connection is released before the nested lookup, which takes
								// its own through getRecordMetaData. It is not needed again here,
								// because the FUNCTION_IMPORT_INTERFACE step below runs only for
								// releases under 460, and finally skips a null client.
								if (client != null) {
									ConnectionManager.getConnectionManager().releaseClient(client);
									client = null;
								}
								JCoRecordMetaData subRecord = getRecordMetaData(templates[tidx].getRecordTypeName(field));
								if (subRecord != null) {
									templates[tidx].length[1][field] = subRecord.getUnicodeRecordLength();					
									templates[tidx].length[0][field] = subRecord.getRecordLength();
								} else {
									templates[tidx].length[1][field] = 0;					
									templates[tidx].length[0][field] = 0;
								}
								break;							
							default :	
								templates[tidx].length[1][field] = templates[tidx].length[0][field];
								break;
							}	
						}
					}
				}
				// Only the template for 710 and later has the export list, so
				// REMOTE_BASXML_SUPPORTED is read only there; the value "X" sets supportsASXML.
				if (version >= 710) {
					JCoParameterList exports = rfcGetFunctionInterface.getExportParameterList();
					supportsASXML = exports.getChar(0) == 'X';
				}
			}

			// Releases 201 to 459 learn optional parameters from FUNCTION_IMPORT_INTERFACE. Each
			// RSIMP or RSTBL row whose OPTIONAL column is not blank sets the optional flag on the
			// import or table entry of the same name, stopping at the first match.
			if (version > 200 && version < 460) {
				// mark parameters that have a default value
				JCoFunction functionImportInterface = getFunctionImportInterfaceTemplate().getFunction();
				functionImportInterface.getImportParameterList().setValue(0, functionName);
				client.execute(functionImportInterface);
				JCoTable rsimp = functionImportInterface.getTableParameterList().getTable(0);
				for (irow = 0; irow < rsimp.getNumRows(); irow++) {
					rsimp.setRow(irow);
					String pdflt = rsimp.getString(4).trim();
					if (pdflt.length() != 0) {
						String paramName = rsimp.getString(0);
						for (int i = 0; i < template_imports.name.length; i++) {
							if (template_imports.name[i].equals(paramName)) {
								template_imports.flags[i] |= JCoListMetaData.OPTIONAL_PARAMETER;
								break;
							}
						}
					}
				}
				JCoTable rstbl = functionImportInterface.getTableParameterList().getTable(1);
				for (irow = 0; irow < rstbl.getNumRows(); irow++) {
					rstbl.setRow(irow);
					String pdflt = rstbl.getString(3).trim();
					if (pdflt.length() != 0) {
						String paramName = rstbl.getString(0);
						for (int i = 0; i < template_tables.name.length; i++) {
							if (template_tables.name[i].equals(paramName)) {
								template_tables.flags[i] |= JCoListMetaData.OPTIONAL_PARAMETER;
								break;
							}
						}
					}
				}
			}
			// The lists are locked only after the optional flags above have been patched in.
			if (template_changing != null)
				template_changing.lock();
			if (template_imports != null)
				template_imports.lock();
			if (template_exports != null)
				template_exports.lock();
			if (template_tables != null)
				template_tables.lock();
			functionTemplate = new AbapFunctionTemplate(functionName, template_imports, template_exports, 
					template_changing, template_tables, exceptions, supportsASXML);
			funint.firstRow();
		}

		finally {
			if (client != null)
				ConnectionManager.getConnectionManager().releaseClient(client);
			if (jarm_monitor != null) {
				try {
					jarm_monitor.compAction(functionName);
					jarm_monitor.endComponent();
					jarm_monitor.endRequest();
				} catch (Throwable th) {
					if (Trace.isOn(4))
						Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
				}
			}
			// The query time is recorded in finally, so failed queries also update what the
			// monitor reports.
			lastRemoteQueryTimestamp = System.currentTimeMillis();
		}
		return functionTemplate;
	}
	
	/**
	 * Builds record metadata for a structure or table name by a method chosen by release. Releases
	 * below 400 use RFC_GET_STRUCTURE_DEFINITION, 400 to 461 use one DDIF_FIELDINFO_GET listing,
	 * and from 462 one or two DDIF_FIELDINFO_GET calls feed constructMetaData, which can also
	 * register nested records in the cache.
	 */
	public final JCoRecordMetaData queryRecordMetaData(String recordName) throws JCoException {
		final int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		Jarm.Monitor jarm_monitor = null;
		// Unlike queryFunctionTemplate, the null destination check comes before monitoring starts.
		if (destination == null)
			throw new JCoException(106, "JCO_ERROR_RESOURCE",
					"Invalid destination reference encountered (destination is null)");
		if ((mode & 1) != 0) {
			try {
				jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
				if (jarm_monitor != null) {
					jarm_monitor.startComponent();
				}
			} catch (Throwable th) {
				if (Trace.isOn(4))
					Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
			}
		}
		DefaultRecordMetaData meta = null;
		// The release is read before the lookup takes its connection, as reading it takes one too.
		int version = getVersion();
		ClientConnection client = ConnectionManager.getConnectionManager().getClient(destination, true);
		try {
			if (Trace.isOn(64)) 
				Trace.fireTrace(64, new FastStringBuffer(120).
						append("[JCoAPI] AbapRepository.queryRecordMetaData(\"").
						append(recordName).
						append("\") for repository ").
						append(name).
						append(" version ").
						append(version).
						append(" using destination").
						append(destination != null ? destination.getDestinationName() : "null").
						toString());
			// The 200 range yields one row per field with FIELDNAME, INTLENGTH, OFFSET and
			// DECIMALS, typed by EXID. The second-layout figures are 0, and the record length
			// comes from the TABLENGTH export.
			if (version >= 200 && version < 300) {
				JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction();
				rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
				client.execute(rfcGetStructureDefinition);
				JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0);
				int irow, num_rows = fields.getNumRows();
				meta = new DefaultRecordMetaData(recordName, num_rows);
				for (irow = 0; irow < num_rows; ++irow) {
					fields.setRow(irow);
					String stype = fields.getString(6);
					int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
					meta.add(fields.getString(1), ptype, fields.getInt(4), fields.getInt(3), 0, 0,
							fields.getInt(5), null, null, null);
				}
				meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0), 0);
				fields.firstRow();
			}
			else if (version >= 300 && version < 400) {
				JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction();
				rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
				client.execute(rfcGetStructureDefinition);
				JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0);
				int irow, num_rows = fields.getNumRows();
				meta = new DefaultRecordMetaData(recordName, num_rows);
				meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0), 0);
				for (irow = 0; irow < num_rows; ++irow) {
					fields.setRow(irow);
					String stype = fields.getString(6);
					int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
					meta.add(fields.getString(1), ptype, fields.getInt(4), fields.getInt(3), 0, 0,
							fields.getInt(5), null, null, null);
				}
				fields.firstRow();
			}
			else if (version >= 400 && version < 462) {
				JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
				JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
				JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
				ddifImports.setValue(0, recordName);
				ddifImports.setValue(1, "X");
				ddifImports.setActive(2, false);
				ddifImports.setActive(3, false);
				ddifExports.setActive(2, false);
				ddifExports.setActive(3, false);
				client.execute(ddifFieldInfoGet);
				JCoStructure x030l_wa = ddifExports.getStructure(1); 
				JCoStructure dfies_wa = ddifExports.getStructure(0);
				JCoTable dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0);
				int irow, num_rows;
				num_rows = dfies_tab.getNumRows();
				// An empty field table means the name refers to another object. The call is
				// repeated with the ROLLNAME (column 6) of DFIES_WA, while the record keeps the
				// requested name.
				if (num_rows == 0) {
					// table name expansion expected
					ddifImports.setValue(0, dfies_wa.getString(6));
					client.execute(ddifFieldInfoGet);
				}
				num_rows = dfies_tab.getNumRows();
				meta = new DefaultRecordMetaData(recordName, num_rows);
				meta.setRecordLength(x030l_wa.getInt(7), 0);
				// Each field takes INTLEN (9) as length, OFFSET (4), DECIMALS (11), FIELDTEXT (27)
				// as description and ROLLNAME (6) as type name; at these releases there is no
				// second layout.
				for (irow = 0; irow < num_rows; ++irow) {
					dfies_tab.setRow(irow);
					String stype = dfies_tab.getString(13);
					int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
					meta.add(dfies_tab.getString(1), ptype,
							dfies_tab.getInt(9), dfies_tab.getInt(4),
							0, 0, // no unicode information
							dfies_tab.getInt(11), dfies_tab.getString(27),
							dfies_tab.getString(6), null);
				}
				dfies_tab.firstRow();
			}
			else if (version >= 462) {
				JCoTable dfies_tab    = null;        // field descriptions
				JCoTable dfies_tab_UC = null;        // unicode field descriptions (if available)
				JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
				JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
				JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
				// get NUC infos
				if (containsUnicodeInfo)
					ddifImports.setValue(3, ddifFieldInfoGetNUC);
				else 
					ddifImports.setActive(3, false);
				ddifImports.setValue(0, recordName);
				ddifImports.setValue(1, "X");
				ddifImports.setActive(2, false);
				ddifExports.setActive(2, false);
				client.execute(ddifFieldInfoGet);
				JCoStructure dfies_wa = ddifExports.getStructure(0);
				JCoStructure x030l_wa = ddifExports.getStructure(1);
				JCoTable lines_descr = ddifExports.getTable(3); 
				dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0);
				// again for UC specifics
				JCoStructure dfies_wa_UC = null;
				JCoStructure x030l_wa_UC = null;
				JCoTable lines_descr_UC = null;
				if (containsUnicodeInfo) {                  
                    // A new function object keeps the tables and structures of the first call
                    // readable while the second call fills its own.
                    ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                    ddifImports = ddifFieldInfoGet.getImportParameterList();
                    ddifExports = ddifFieldInfoGet.getExportParameterList();
                    ddifImports.setValue(0, recordName);
                    ddifImports.setValue(1, "X");
                    ddifImports.setActive(2, false);
                    ddifImports.setValue(3, ddifFieldInfoGetUC);
                    ddifExports.setActive(2, false);
                    client.execute(ddifFieldInfoGet);
                    dfies_wa_UC = ddifExports.getStructure(0);
                    x030l_wa_UC = ddifExports.getStructure(1); 
                    lines_descr_UC = ddifExports.getTable(3);
                    dfies_tab_UC = ddifFieldInfoGet.getTableParameterList().getTable(0);
                }
				meta = new DefaultRecordMetaData(recordName);
				
				boolean isStructureLineType = false;
				// TABTYPE (column 11) 'L' marks a table type. A single LINES_DESCR row of kind
				// STRU supplies the line type's fields and name. Otherwise, an empty field table
				// is filled from the single DFIES_WA row.
				if (x030l_wa.getChar(11) == 'L') {
					// line type is a structure: use the fields of the line type
					if (lines_descr.getNumRows() == 1 && "STRU".equals(lines_descr.getString(1))) {
						dfies_tab = lines_descr.getTable(2);
						if (lines_descr_UC != null) {
    						dfies_tab_UC = lines_descr_UC.getTable(2);
						}
						meta.typeName = lines_descr.getString(0);
						isStructureLineType = true;
					} 
					else if(dfies_tab.getNumRows() == 0) {
						// 'L' type but we don't have the details 
						dfies_tab.copyFrom(dfies_wa);
						if (dfies_wa_UC != null) {
							dfies_tab_UC.copyFrom(dfies_wa_UC);
						}
					}
				}
				// Nested type 1 needs bit 0x01 of the first FLAG3 byte set and bit 0x02 clear:
				// 0x01 and 0x05 qualify, 0x03 does not.
				byte flag3 = x030l_wa.getByteArray(16)[0];
				boolean isNestedType1 = (flag3 & 0x01) != 0 &&
										(flag3 & 0x02) == 0; 
				// The Unicode record length is 0 when only one call was made.
				meta.setRecordLength(x030l_wa.getInt(7),
									 x030l_wa_UC == null ? 0 :
										 x030l_wa_UC.getInt(7) );
				// This is set before constructMetaData runs, because that method consults
				// meta.isNestedType1Structure() for each embedded structure.
				meta.type1MetaData = isNestedType1 ? meta.new Type1MetaData() : null;
				// constructMetaData can return an equal instance already in the cache instead of
				// meta, and that returned object is the one locked and returned.
				meta = constructMetaData(client, version, 
						dfies_tab, dfies_tab_UC, 
						lines_descr, lines_descr_UC, 
						meta, null, 0, 0, 1);
				// The type-1 data is built only after constructMetaData has added every field.
				if (meta.type1MetaData != null)
					meta.type1MetaData.constructMetaData();
				// For a table type with a structured line type, a copy is also cached under the
				// line type's own name with typeName cleared, reusing an equal cached record. The
				// method still returns the record named after the requested table type.
				if (isStructureLineType) {
					DefaultRecordMetaData meta_new = new DefaultRecordMetaData(meta.typeName);
					meta_new.copy(meta);
					meta_new.recName = meta.typeName;
					meta_new.typeName = null;					
					if (meta_new.numOdata > 0 && checkType1(meta_new)) {
						meta_new.type1MetaData = meta_new.new Type1MetaData();
						meta_new.type1MetaData.constructMetaData();
					}
					DefaultRecordMetaData cached = (DefaultRecordMetaData) 
										super.getRecordMetaData(meta_new.getName());
					if (!meta_new.equals(cached)) {
						addRecordMetaData(meta_new);
					}
					else {
						meta_new = cached;
					}
				}
			}
		} finally {
			if (client != null)
				ConnectionManager.getConnectionManager().releaseClient(client);
			if (jarm_monitor != null) {
				try {
					jarm_monitor.compAction(recordName);
					jarm_monitor.endComponent();
					jarm_monitor.endRequest();
				} catch (Throwable th) {
					if (Trace.isOn(4))
						Trace.fireTrace(4, "[JCoAPI] Exception within JARM component: " + th.toString());
				}
			}

			lastRemoteQueryTimestamp = System.currentTimeMillis();
		}
		// Locking happens only after the connection is back in the pool and the query time is set;
		// an exception thrown earlier skips it.
		meta.lock();
		return meta;
	}
				
	/**
	 * Adds one field to meta per row of dfies_tab, starting at the table's current row and
	 * advancing dfies_tab_UC in step when present. In nested calls, lfieldname is the LFIELDNAME
	 * prefix of the embedded structure's rows, and the base offsets are its start. Structures and
	 * table types get their own records, built recursively from the following rows or from
	 * LINES_DESCR, with extra header-only DDIF_FIELDINFO_GET calls on client for their lengths.
	 * Each finished record is registered in the cache, and an equal cached one is returned
	 * instead.
	 */
	private DefaultRecordMetaData constructMetaData(ClientConnection client, int version, 
			JCoTable dfies_tab, JCoTable dfies_tab_UC, 
			JCoTable lines_descr, JCoTable lines_descr_UC, 
			DefaultRecordMetaData meta, 
			String lfieldname, int base_offset, int base_offset_UC, int level) throws JCoException {
		
		int num_rows = dfies_tab.getNumRows();
		// An empty table, or a cursor past the last row, returns meta as it is without registering
		// it.
		if (num_rows == 0 || dfies_tab.getRow() >= num_rows)
			return meta;
		
		do {
			// A row outside the embedded structure ends the loop, and at nested levels the cursor
			// steps back one row so that the caller's own nextRow lands on it. For rows ADDR,
			// ADDR-CITY, ADDR-ZIP, NAME, the child gets the prefix "ADDR-", stops at NAME and
			// steps back to ADDR-ZIP. The parent then continues with NAME.
			if (lfieldname != null && !dfies_tab.getString(43).startsWith(lfieldname)) {
				if (level > 1) {
                    dfies_tab.previousRow();
                    if (dfies_tab_UC != null)
                        dfies_tab_UC.previousRow();
				}
				break; // we're done
			}

			// COMPTYPE (column 42) exists only in the extended DFIES layout used from release 462.
			char comptype = dfies_tab.getChar(42);
			String stype = dfies_tab.getString(13);
			int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
			
			// When INTTYPE maps to no type, DATATYPE (column 12) STRU or TTYP still marks a
			// structure or table. Otherwise the type stays -1, and the row is added as an
			// elementary field.
			if (ptype == -1) {
				// structures and table types are identified by their data type
				String datatype = dfies_tab.getString(12);
				if (datatype.equals("STRU"))
					ptype  = JCoMetaData.TYPE_STRUCTURE;
				else if (datatype.equals("TTYP"))
					ptype  = JCoMetaData.TYPE_TABLE;
			}
			
			// Offsets are stored relative to the enclosing record, e.g. a field at absolute offset
			// 48 inside an embedded structure starting at 40 is added at 8. Unicode offsets are
			// handled the same way.
			if (ptype != JCoMetaData.TYPE_STRUCTURE && ptype != JCoMetaData.TYPE_TABLE)
				meta.add(dfies_tab.getString(1), ptype, 
						 dfies_tab.getInt(9), 
						 dfies_tab.getInt(4) - base_offset,
						 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9),
						 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC,
						 dfies_tab.getInt(11), dfies_tab.getString(27),
						 dfies_tab.getString(6), null);
			else {
				// Structured rows branch on COMPTYPE; values other than 'S', 'L' and 'T' are added
				// like elementary fields, with ROLLNAME as type name.
				String rollname  = dfies_tab.getString(6);				
				// COMPTYPE 'S' is an embedded structure whose components follow in the next rows.
				// Its record is named after ROLLNAME, sized by this row's INTLEN, and inherits
				// nested type-1 handling from meta.
				if (comptype == 'S') {
					// embedded structure
						DefaultRecordMetaData meta_new = new DefaultRecordMetaData(rollname);					
						meta_new.setRecordLength(dfies_tab.getInt(9), 
												 dfies_tab_UC == null 
												 ? 0 
												 : dfies_tab_UC.getInt(9));
						meta_new.type1MetaData = meta.isNestedType1Structure() ? meta_new.new Type1MetaData() : null;

						// The child recognizes its rows by this LFIELDNAME prefix and measures its
						// offsets from this row's offsets.
						String lfieldname_new = dfies_tab.getString(43) + '-';
						int offset_new = dfies_tab.getInt(4);
						int offset_UC_new = dfies_tab_UC == null 
										    ? 0 
											: dfies_tab_UC.getInt(4);
						// set meta first, because if there is another subtype structure in that
						// structure, constructMetaData will advance the row index accordingly!!
						meta.add(dfies_tab.getString(1), ptype, 
								dfies_tab.getInt(9), 
								dfies_tab.getInt(4) - base_offset,
								dfies_tab_UC == null 
								? 0 
								: dfies_tab_UC.getInt(9),
								dfies_tab_UC == null 
								? 0 
								: dfies_tab_UC.getInt(4) - base_offset_UC,
								dfies_tab.getInt(11), dfies_tab.getString(27),
								meta_new, null);
						// now go to the first row of the sub structure
						dfies_tab.nextRow();
						if (dfies_tab_UC != null)
							dfies_tab_UC.nextRow();
						
						// continue processing the sub structure
						constructMetaData(client, version, dfies_tab, dfies_tab_UC, 
								lines_descr, lines_descr_UC, 
								meta_new, lfieldname_new, offset_new, offset_UC_new, level + 1);
						// Once the child has all its fields, a nested type-1 parent has the
						// child's type-1 data built. Otherwise, one is created only when the child
						// has numOdata and checkType1 accepts it, and a child without numOdata
						// drops any type-1 object.
						if (meta.isNestedType1Structure() && meta_new.numOdata > 0)
							meta_new.type1MetaData.constructMetaData();
						else if (meta_new.numOdata > 0) {
							if (checkType1(meta_new)) {
								meta_new.type1MetaData = meta_new.new Type1MetaData();
								meta_new.type1MetaData.constructMetaData();
							}
						} 									
						else
							// in any case: make sure we have no dead wood
							meta_new.type1MetaData = null;
				}
				else  if (comptype == 'L' || comptype == 'T') {
					DefaultRecordMetaData meta_new = null;
					if (comptype == 'T')
						meta.typeName = rollname;
					// A cached referenced record is reused. For 'T', unless this table has exactly
					// one row with DATATYPE TTYP, the current record takes over the line type's
					// fields, keeping its own name and recording the line type's name as type
					// name. Otherwise the row becomes a field pointing to the cached record.
					if (rollname.length() > 0 && containsRecordMetaData(rollname)) {
						meta_new = (DefaultRecordMetaData) getRecordMetaData(rollname);
						if (comptype != 'L' && (dfies_tab.getNumRows() != 1 || !"TTYP".equals(dfies_tab.getString(12)))) {
							// flat table type: take over the fields of the line type
							String curr_rec_name = meta.recName;
							meta.copy(meta_new);
							meta.recName = curr_rec_name;
							meta.typeName = meta_new.recName;
						} else
							meta.add(dfies_tab.getString(1), ptype, 
									 dfies_tab.getInt(9), 
									 dfies_tab.getInt(4) - base_offset,
									 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9),
									 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC,
									 dfies_tab.getInt(11), dfies_tab.getString(27),
									 meta_new, null);

					} else {

						// When the record is not cached, it is built from LINES_DESCR, searching
						// for the row whose TYPENAME equals the resolved name.
						if (rollname.length() > 0) {

							// look up the line description of the referenced type
							JCoTable dfies_tab_new = null;
							JCoTable dfies_tab_UC_new = null;
							String rollname_new = rollname; // final rollname
							int irow = 0;
							String dataType = null;
							String rollNameTemp = null;
							// Every branch that leaves dfies_tab_new set ends the search at the
							// loop test; only the STRU branch clears it and restarts from row 0
							// under the referenced name. So a table type T1 whose only component
							// is a 'T' row of DATATYPE STRU with ROLLNAME S1 (different from
							// DOMNAME) resolves to the field rows of S1, with rollname_new set to
							// S1.
							while (irow < lines_descr.getNumRows() && dfies_tab_new == null) {
								lines_descr.setRow(irow);
								if (lines_descr_UC != null)
									lines_descr_UC.setRow(irow);
								++irow;
								if (rollname_new.length() > 0) {
									if (lines_descr.getString(0).equals(rollname_new)) {
										dfies_tab_new = lines_descr.getTable(2);
										dfies_tab_new.firstRow();
										if (lines_descr_UC != null) {
											dfies_tab_UC_new = lines_descr_UC.getTable(2);
											dfies_tab_UC_new.firstRow();
										}
										dataType = dfies_tab_new.getString(12);
										rollNameTemp = dfies_tab_new.getString(6);
										// single component table type: follow the referenced type
										if (dfies_tab_new.getNumRows() == 1 && dfies_tab_new.getString(42).equals("T")) {
											// An empty ROLLNAME leaves rollname_new null, so no
											// copy under a resolved name is registered later.
											if (rollNameTemp.length() == 0) {
												rollname_new = null;
												continue;
											}
											if (rollNameTemp.equals(dfies_tab_new.getString(5))) {
												rollname_new = rollNameTemp;
												continue;
											}
											if ("STRU".equals(dataType)) {
												rollname_new = rollNameTemp;
												dfies_tab_new = null;
												dfies_tab_UC_new = null;
												irow = 0;
												continue;
											}
											if ("TTYP".equals(dataType)) {
												rollname_new = rollNameTemp;
											}
										}
									}
								}
							}
							// A 'T' component that is not a single TTYP row is a flat table type
							// whose fields go straight into meta. When no LINES_DESCR row matched,
							// the method ends with error 108 after a critical trace.
							if (dfies_tab_new == null || 
									(comptype != 'L' &&
									 (dfies_tab.getNumRows() != 1 || !"TTYP".equals(dfies_tab.getString(12))))) {
								if (dfies_tab_new != null && comptype == 'T') {
									// flat table type: build the fields into the current record
									JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
									JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
									JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
									ddifImports.setValue(0, rollname);
									ddifImports.setValue(1, "X");
									ddifImports.setActive(2, false);
									// get NUC infos
									if (containsUnicodeInfo)
										ddifImports.setValue(3, ddifFieldInfoGetNUC);
									else 
										ddifImports.setActive(3, false);
									ddifExports.setActive(0, false);
									ddifExports.setActive(2, false);
									ddifExports.setActive(3, false);
									ddifFieldInfoGet.getTableParameterList().setActive(0, false);
									client.execute(ddifFieldInfoGet);
									JCoStructure x030l_wa = ddifExports.getStructure(1);
									JCoStructure x030l_wa_UC = null;
									if (containsUnicodeInfo) {
										ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
										ddifImports = ddifFieldInfoGet.getImportParameterList();
										ddifExports = ddifFieldInfoGet.getExportParameterList();
										ddifImports.setValue(0, rollname);
										ddifImports.setValue(1, "X");
										ddifImports.setActive(2, false);
										ddifImports.setValue(3, ddifFieldInfoGetUC);
										ddifExports.setActive(0, false);
										ddifExports.setActive(2, false);
										ddifExports.setActive(3, false);
										ddifFieldInfoGet.getTableParameterList().setActive(0, false);
										client.execute(ddifFieldInfoGet);
										x030l_wa_UC = ddifExports.getStructure(1);
									}
									meta.setRecordLength(x030l_wa.getInt(7),
														 x030l_wa_UC == null ? 0 : x030l_wa_UC.getInt(7) );
									// The line's fields are built into meta itself at level + 1,
									// with no prefix and zero base offsets.
									constructMetaData(client, version, dfies_tab_new, dfies_tab_UC_new, 
											lines_descr, lines_descr_UC, 
											meta, null, 0, 0, level + 1);
									// The same fields are also cached as a separate record under
									// the resolved line type name, or an equal cached instance is
									// reused.
									if (rollname_new != null && rollname_new.length() > 0) {
										meta_new = new DefaultRecordMetaData(rollname_new);
										meta_new.copy(meta);
										meta_new.recName = rollname_new;
										meta_new.typeName = null;
										if (meta_new.numOdata > 0 && checkType1(meta_new)) {
											meta_new.type1MetaData = meta_new.new Type1MetaData();
											meta_new.type1MetaData.constructMetaData();
										}
										DefaultRecordMetaData cached = (DefaultRecordMetaData) 
													super.getRecordMetaData(meta_new.getName());
										if (!meta_new.equals(cached)) {
											addRecordMetaData(meta_new);
										}
										else {
											meta_new = cached;
										}
									}
									// Inside this do-while, continue jumps to the loop test, so
									// the table-type row itself is not added as a field of meta.
									continue;
								}
								String msg = new FastStringBuffer(200).append("Could not find referenced or embedded table/structure ").append(rollname)
								.append(" which was requested by ").append(meta.getName()).append(", comptype=").append(comptype).toString();
								Trace.fireTraceCritical("[JCoAPI] " + msg);
								throw new JCoException(108, "JCO_ERROR_INTERNAL", msg);
							}
							// A nested record named after ROLLNAME, with the resolved line type
							// name as type name. It is sized from a header-only query like the one
							// above and filled recursively from the matched line rows.
							meta_new = new DefaultRecordMetaData(rollname);
							meta_new.typeName = rollname_new;
							JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
							JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
							JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
							ddifImports.setValue(0, rollname);
							ddifImports.setValue(1, "X");
							ddifImports.setActive(2, false);
							// get NUC infos
							if (containsUnicodeInfo)
								ddifImports.setValue(3, ddifFieldInfoGetNUC);
							else 
								ddifImports.setActive(3, false);
							ddifExports.setActive(0, false);
							ddifExports.setActive(2, false);
							ddifExports.setActive(3, false);
							ddifFieldInfoGet.getTableParameterList().setActive(0, false);
							client.execute(ddifFieldInfoGet);
							JCoStructure x030l_wa = ddifExports.getStructure(1);
							JCoStructure x030l_wa_UC = null;
							if (containsUnicodeInfo) {                   
	                            ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
	                            ddifImports = ddifFieldInfoGet.getImportParameterList();
	                            ddifExports = ddifFieldInfoGet.getExportParameterList();
	                            ddifImports.setValue(0, rollname);
	                            ddifImports.setValue(1, "X");
	                            ddifImports.setActive(2, false);
	                            ddifImports.setValue(3, ddifFieldInfoGetUC);
	                            ddifExports.setActive(0, false);
	                            ddifExports.setActive(2, false);
	                            ddifExports.setActive(3, false);
	                            ddifFieldInfoGet.getTableParameterList().setActive(0, false);
	                            client.execute(ddifFieldInfoGet);
	                            x030l_wa_UC = ddifExports.getStructure(1);
							}
							meta_new.setRecordLength(x030l_wa.getInt(7),
											 		 x030l_wa_UC == null ? 0 : x030l_wa_UC.getInt(7) );
							constructMetaData(client, version, dfies_tab_new, dfies_tab_UC_new, 
									lines_descr, lines_descr_UC, 
									meta_new, null, 0, 0, level + 1);
							// The record is registered only while a resolved line type name
							// remains; after an empty ROLLNAME in the chain, rollname_new is null
							// and the record is used uncached.
							if (rollname_new != null && rollname_new.length() > 0) {
								DefaultRecordMetaData cached = (DefaultRecordMetaData) 
											super.getRecordMetaData(meta_new.getName());
								if (!meta_new.equals(cached)) {
									addRecordMetaData(meta_new);
								}
								else {
									meta_new = cached;
								}							
							}
						}
						// With an empty ROLLNAME no nested record is built, and the field is added
						// with a null record.
						meta.add(dfies_tab.getString(1), ptype, 
							 dfies_tab.getInt(9), 
							 dfies_tab.getInt(4) - base_offset,
							 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9),
							 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC,
							 dfies_tab.getInt(11), dfies_tab.getString(27), 
							 meta_new, null);
					}
				}
				else
					meta.add(dfies_tab.getString(1), ptype, 
							 dfies_tab.getInt(9), 
							 dfies_tab.getInt(4) - base_offset,
							 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(9),
							 dfies_tab_UC == null ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC,
							 dfies_tab.getInt(11), dfies_tab.getString(27),
							 dfies_tab.getString(6), null);
			}
			
		} while(dfies_tab.nextRow() && (dfies_tab_UC == null || dfies_tab_UC.nextRow()));

		// Equal records share one cached instance: if the cache already holds an equal record,
		// that instance is returned and meta is dropped.
		DefaultRecordMetaData cached = (DefaultRecordMetaData) 
							super.getRecordMetaData(meta.getName());
		if (!meta.equals(cached)) {
			addRecordMetaData(meta);
		}
		else {
			meta = cached;
		}
		
		// move pointer back to last accessed row
		int save_row = dfies_tab.getRow();
		if (dfies_tab_UC == null) {
			dfies_tab.firstRow();
			dfies_tab.setRow(save_row);
		}
		else {
			dfies_tab_UC.firstRow();
			dfies_tab_UC.setRow(save_row);
		}
		
		return meta;
	} // constructMetaData()
		
	/**
	 * Chooses the PARAMS layout by release: v2 for the 200 range, v3 for the 300 range, and from
	 * 400 the v2 layout under other names, with the REMOTE_BASXML_SUPPORTED export added from 710.
	 * For a release outside these ranges, such as 0 after a failed read, the field stays null and
	 * is tried again on the next call.
	 */
	private JCoFunctionTemplate getRfcGetFunctionInterfaceTemplate() {
		if (getFunctionInterfaceTemplate == null) {
			int version = getVersion();
			if (version >= 200 && version < 300) {
				getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", 
						getFunctionInterfaceImports, null, null, getFunctionInterfaceTables_v2, (AbapExceptionModel[]) null, false);
			}
			else if (version >= 300 && version < 400) {
				getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", 
						getFunctionInterfaceImports, null, null, getFunctionInterfaceTables_v3, (AbapExceptionModel[]) null, false);
			}
			else if (version >= 400 && version < 500) {
				getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", 
						getFunctionInterfaceImports, null, null, getFunctionInterfaceTables_v4, (AbapExceptionModel[]) null, false);
			}
			else if (version >= 500 && version < 710) {
				getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", 
						getFunctionInterfaceImports, null, null, getFunctionInterfaceTables_v5, (AbapExceptionModel[]) null, false);
			} else if (version >= 710) {
				getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", 
						getFunctionInterfaceImports, getFunctionInterfaceExports, null, getFunctionInterfaceTables_v5, (AbapExceptionModel[]) null, false);
			}
		}
		return getFunctionInterfaceTemplate;
	}
	
	/**
	 * A release below 462 (0 included) gets the short DFIES and X030L rows, 462 to 499 the
	 * extended DFIES with the old X030L, and 500 and above both extended. The template is kept
	 * after the first call, so the release seen then decides for the instance.
	 */
	private JCoFunctionTemplate getDdifFieldInfoGetTemplate() {
		if (ddifFieldInfoGetTemplate == null) {
			DefaultListMetaData exp = null;
			DefaultListMetaData tab = null;
			int version = getVersion();
			if (version < 462) {
				exp = ddifFieldInfoGetExports_v4;
				tab = ddifFieldInfoGetTables_v4;
			}
			else if (version < 500){
				exp = ddifFieldInfoGetExports_v462;
				tab = ddifFieldInfoGetTables_v5;
			}
			else {
				exp = ddifFieldInfoGetExports_v5;
				tab = ddifFieldInfoGetTables_v5;
			}
			ddifFieldInfoGetTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("DDIF_FIELDINFO_GET", 
					ddifFieldInfoGetImports, exp, null, tab, (AbapExceptionModel[]) null, false);
		}
		return ddifFieldInfoGetTemplate;
	}
	
	/**
	 * The FUNCTION_IMPORT_INTERFACE layout does not depend on the release.
	 */
	private JCoFunctionTemplate getFunctionImportInterfaceTemplate() {
		if (functionImportInterfaceTemplate == null) {
			functionImportInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("FUNCTION_IMPORT_INTERFACE", 
					functionImportInterfaceImports, null, null, functionImportInterfaceTables, (AbapExceptionModel[]) null, false);
		}
		return functionImportInterfaceTemplate;
	}
	
	/**
	 * Only releases from 200 to 399 get this template; for any other release the field stays null.
	 */
	private JCoFunctionTemplate getRfcGetStructureDefinitionTemplate() {
		if (getStructureDefinitionTemplate == null) {
			int version = getVersion();
			if (version >= 200 && version < 300) {
				getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION",
						getStructureDefinitionImports_v2, getStructureDefinitionExports, null, getStructureDefinitionTables_v2, (AbapExceptionModel[]) null, false);
			}
			else if (version >= 300 && version < 400) {
				getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION", 
						getStructureDefinitionImports_v3, getStructureDefinitionExports, null, getStructureDefinitionTables_v3, (AbapExceptionModel[]) null, false);
			}
		}
		return getStructureDefinitionTemplate;
	}
	
	/**
	 * Moves the current destination to the end of the alternates and promotes the first one, e.g.
	 * current A with [B, C] becomes current B with [C, A]. The size is checked before the lock is
	 * taken, and with no alternates nothing changes and false is returned.
	 */
	boolean changeDestination() {
		if (availableDestinations.size() > 0) {
			synchronized (availableDestinations) {
				availableDestinations.addLast(destination);
				destination = availableDestinations.removeFirst();
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A destination added while none is current becomes current; the others queue as alternates in
	 * the order added.
	 */
	void addDestination(InternalDestination destinationToAdd) {
		synchronized (availableDestinations) {
			if (destination == null)
				destination = destinationToAdd;
			else 
				availableDestinations.addLast(destinationToAdd);
		}
	}
	
	/**
	 * When the current destination is removed, the first remaining one takes its place and leaves
	 * the list of alternatives.
	 */
	void removeDestination(InternalDestination destinationToRemove) {
		// Removing a destination that is neither current nor listed leaves everything as it was.
		synchronized (availableDestinations) {
			if (availableDestinations.size() > 0)
				availableDestinations.remove(destinationToRemove);
			if (destination != null && destination.equals(destinationToRemove))
				destination = null;
			if (destination == null && availableDestinations.size() > 0)
				destination = availableDestinations.removeFirst();
		}
	}
	
	@Override
	public String getMetaDataRelease() {
		return partnerRelease;
	}
	/**
	 * Created lazily under the repository's own lock and then reused.
	 */
	private AbapRepositoryMonitor monitor = null;
	/**
	 * Set by both query methods in their finally blocks; it stays 0 until the first query.
	 */
	long lastRemoteQueryTimestamp = 0;

	@Override
	public AbapRepository.AbapRepositoryMonitor getMonitor() {
		synchronized (this) {
			if (monitor == null) {
				monitor = new AbapRepositoryMonitor();
			}
		}
		return monitor;
	}

	/**
	 * Reads the live state of the enclosing repository, so its answers change with later queries
	 * and destination switches.
	 */
	class AbapRepositoryMonitor extends BasicRepositoryMonitor {
		AbapRepositoryMonitor() {
			super();
		}
		@Override
		public long getLastRemoteQueryTimestamp() {
			return lastRemoteQueryTimestamp;
		}
		@Override
		public List<String> getDestinationIDs() {
			// The initial capacity uses the size read before the lock. The alternates come first
			// and the current destination last, if one is set.
			List<String> ids = new ArrayList<String>(availableDestinations.size()+1);
			synchronized(availableDestinations) {
				for (InternalDestination iDest : availableDestinations) {
					ids.add(iDest.getDestinationID());
				}				
			}
			if (destination != null)
				ids.add(destination.getDestinationID());
			return ids;
		}
		
		@Override
		public JCoDestinationMonitor getRespositoryDestinationMonitor(String destinationID) {
			// Looks the monitor up by ID in the runtime's destination manager; this method does
			// not check the ID against this repository's destinations.
			return JCoRuntimeFactory.getRuntime().getDestinationManager().getRepositoryDestinationMonitor(destinationID);
		}
		
	}
	
	private static final boolean DEBUG = false;

}
