/*
 * Collects version information into titled sections of name/value pairs and renders them as a text
 * report or an AWT window. The constructor reads the manifest from the archive or directory
 * holding the class, then adds a Java runtime section before any sections a caller adds. `show`
 * picks the output from its arguments: plain text on standard output, or a window that falls back
 * to text if building it throws. `printTo` writes the same text report to a caller-supplied
 * writer. Two embedded images are unpacked from long arrays into bytes and decoded by the toolkit
 * for the window header.
 */
package com.sap.conn.jco.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the report model (ordered sections plus a separate manifest section) and the code that
 * prints or displays it; a caller constructs it, optionally adds sections, then calls `show` or
 * `printTo`.
 */
public class AboutDialog {

	/**
	 * An ordered, titled list of name/value entries; entries keep insertion order, and duplicate
	 * names are kept as separate entries.
	 */
	public static class Section {

		String        m_title;
		/**
		 * Entries are read back by index through the accessors below, in the order `addEntry`
		 * appended them.
		 */
		Vector<NamedValuePair> m_entries;
			


		public Section (String title)
		{
			super();
			m_entries = new Vector<NamedValuePair>();
			m_title   = title;
		}
	

		/**
		 * Null name or value is stored as an empty string by `NamedValuePair`, so the printing
		 * code never sees null.
		 */
		public void addEntry (String name, String value)
		{
			m_entries.addElement(new NamedValuePair(name,value));
		}


		/**
		 * A null title reads back as an empty string, so callers can concatenate it without a null
		 * check.
		 */
		public String getTitle ()
		{
			return (m_title != null ? m_title : "");		
		}
	

		public int getNumEntries ()
		{
			return (m_entries.size());
		}
	

		/**
		 * Index must be in 0..getNumEntries()-1; `Vector.elementAt` throws
		 * ArrayIndexOutOfBoundsException otherwise.
		 */
		public String getEntryName (int index)
		{
			return (m_entries.elementAt(index).getName());
		}
	

		public String getEntryValue (int index)
		{
			return (m_entries.elementAt(index).getValue());
		}
											
	}


	/**
	 * Immutable entry whose getters never return null, because the constructor replaces null with
	 * an empty string.
	 */
	protected static class NamedValuePair {

		String m_name;
		String m_value;
		
		public NamedValuePair (String name, String value)
		{
			m_name  = name  != null ? name  : "";
			m_value = value != null ? value : "";
		}
			
		public String getName ()
		{
			return (m_name);
		}

		public String getValue ()
		{
			return (m_value);
		}

	}


	/**
	 * Lightweight component that shows one decoded image at its natural size and places it
	 * horizontally inside any extra width it is given.
	 */
	private static class Picture extends Component {

		private static final long serialVersionUID = -3346040762483866093L;
		
		/**
		 * Alignment codes checked in `paint`; a value other than CENTER or RIGHT paints at the
		 * left edge.
		 */
		public static final byte LEFT   = 0;
		public static final byte CENTER = 1;
		public static final byte RIGHT  = 2;

		Image m_image;
		byte  m_alignment;
		
		/**
		 * Returns null for null input or when the wait is interrupted; otherwise the returned
		 * image is fully loaded, so its width and height are available right away.
		 */
		private Image createImage (Component comp, long[] ldata)
		{
			if (ldata == null)
			{
				return (null);
			}
					
			// unpack each long into eight bytes, most significant byte first
			byte[] data = new byte[ldata.length * 8];
			// Example: with three longs there are 24 bytes; i = 9 reads ldata[1] shifted right by
			// 48 bits, giving the second byte of that long.
			for ( int i = 0; i < data.length; i++ )
			{
				data[i] = (byte)((ldata[i / 8] >> ((7 - i % 8) * 8)) & 0xFF);
			}
					
			// `Toolkit.createImage` loads asynchronously; waiting on the tracker ensures that
			// `getWidth`/`getHeight` in the constructor do not return -1.
			MediaTracker tracker = new MediaTracker(comp);
			Image image = Toolkit.getDefaultToolkit().createImage(data);
			tracker.addImage(image, 0);		
			try
			{
				tracker.waitForAll();
			}
			catch ( InterruptedException e )
			{
				return (null);
			}
			// The tracker is only needed for this one wait, so the image is unregistered once it
			// has loaded.
			tracker.removeImage(image, 0);

			return (image);
		}


		public Picture (long[] data, byte alignment)
		{
			// The image must load before `setSize`, which reads its dimensions; the size equals
			// the image's pixel size.
			m_image = createImage(this, data);
			m_alignment = alignment;

			setSize(m_image.getWidth(null), m_image.getHeight(null));		 	
		}
			



		/**
		 * Minimum and preferred size both equal the image size, so the layout reserves exactly the
		 * picture's pixels.
		 */
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(m_image.getWidth(null), m_image.getHeight(null));
		}


		@Override
		public Dimension getPreferredSize()
		{
			return getMinimumSize();
		}


		/**
		 * Clears the whole component with its background colour first, so any area wider than the
		 * image shows that colour rather than stale pixels.
		 */
		@Override
		public void paint (Graphics g)
		{
			int x,y;
		
			g.setColor(getBackground());
			g.fillRect(0, 0, getSize().width, getSize().height);		

			x = 0;
			y = 0;
			// Example: component 300 wide, image 200 wide gives x = 50 for CENTER and x = 100 for
			// RIGHT; y stays 0, so the image is always top-aligned.
			if ( m_alignment == CENTER )
			{
				x = (getSize().width - m_image.getWidth(null)) / 2;
			}
			else if ( m_alignment == RIGHT )
			{
				x = getSize().width - m_image.getWidth(null);
			}

			g.drawImage(m_image, x, y, this);
		}

	}

	/**
	 * Image bytes packed eight per long, most significant byte first, unpacked by
	 * `Picture.createImage`; used as the left header picture.
	 */
	private static final long[]  father_son_gif = {-10977661529601466L, 5279907617450295368L, 20266202615709763L,
		3669113436768269L, 795460439177498387L, 2311774952058201884L, 2168237128233857070L, 2967076328039923251L,
		3910873989295134529L, 5065509796377145918L, 6512585837413814610L, 5764566842228149774L,
		1014173115029460262L, 5707517809749086031L, 5714873654208057167L, 5714873654208057167L,
		5714873654208057167L, 5714873654208057167L, 5714873654208057167L, 5714873654208102336L, 4793872039310083L,
		81627752121303825L, 144049217831174146L, 216455360897089536L, 1029L, 851030607134660L, 17469040775725827L,
		73749759714198784L, 4328718340L, 1226406407294030626L, 4706649824952394625L, -6795627116977089855L,
		2680559060144910963L, -5592762914472591420L, 5630603340808192L, 0L, 4291035156L, 1225260573621485568L, 0L,
		281311768740609L, 581654821224192L, 8318421972520670306L, -4795741691741893506L, -385719595301663080L,
		1778597466227311296L, 8211646243047117753L, -71928129851889326L, -6880865885663371845L,
		-7518508518426967446L, -5251052040927043852L, -339256136647095166L, -5108262826052614522L,
		3915959460572581718L, 4108372702538306251L, 7613262479008438681L, 2481663230124748960L,
		2870073266902710399L, 756736948367440689L, 8956969010367853926L, 6219572124546448692L,
		-3360549975304816926L, 1862136721270690319L, -1553743421942759002L, 8355996787569605241L,
		-1267939299719372801L, 19869664447136819L, -4362125618400076773L, -205899795687760875L, -71856177311863445L,
		-8378012528982111611L, -3281034093852724482L, 6652198073182640626L, -5292820426939001217L,
		6464353217465129991L, 1895375523064446720L, -8023942964189894641L, -545695945107535179L,
		-4531501994139709963L, -8963555828066607130L, 7726326311511188419L, -1732288134369525525L,
		-4729297483000355091L, -7741820542361583731L, 95474276647318826L, -5072047520226743728L,
		4436420720418359862L, -8355697456716522271L, -5488813903597192865L, 1081931180263848344L,
		5050137775515481373L, 1900936015205491100L, -7138498247955617292L, -194204980543831411L,
		-7598644349884844610L, -8589390929799936287L, -1203855129867846102L, 1025496539743873416L,
		3237001277246015351L, 8612571869202835934L, 5420333695138271029L, 7400594466463522898L,
		8850218899232998500L, 7334431958439020752L, 4589372056008700362L, -9169189798883505992L,
		-3175689644290920179L, -5119759734519053212L, 7592311210915579433L, -8174965252756276620L,
		-3605499079752590442L, 4502752076045503860L, -8904652375898525958L, 8750052310077023008L,
		-2614369116174748823L, -5662766131304370166L, 7145152165888775824L, -3552252908807252125L,
		-1815634099122824348L, -7982470846879220610L, 6116820029348055858L, 1552124636117890510L,
		7723424410805576479L, -6798546088133321812L, 2755999153588426513L, 9117181744110680283L,
		-7918422631747408417L, -1341702945872021296L, -5223810924106671924L, 7801548228645432235L,
		8896581274898816019L, -7349127400261273139L, 5342970586013039678L, 8207364264154852070L,
		-4032583144968207671L, -5770492744604660562L, 5734856054315205751L, 6199389457254779567L,
		-5128011646086593913L, -3229503732457742261L, -1894586220674442826L, -7706270365327601599L,
		-1834172631885541176L, -1854857222557537815L, 6480352651078419593L, -3587385173671409805L,
		3737400903961505187L, -2878245828497926033L, -7813101272454671627L, 5023564601543962245L,
		6192951108243710486L, -8838311242671000542L, -9164521511065676700L, 767125264806105830L,
		2591350497166729715L, -5845232208015066799L, 4669518597645304340L, 8140291936525328202L,
		422676977084062002L, -3587629112186779837L, 6334623271818455079L, 4844788373718400563L,
		5647773574679094196L, -2890920529509081360L, -9086136310657502726L, 198435490228133401L,
		-3945680498031315991L, -2776934427373836462L, 1123656029056231407L, -3543472319181725156L,
		9094303629659827955L, 5551955584500251777L, -887642895021105457L, -8562416218109372637L,
		-4406503972124009047L, -5206805664420340692L, -3305071551881491041L, 2540245099944628261L,
		2598385235736186034L, -604064101717324580L, -6935956246479681964L, -5519213556161418662L,
		-8732024871226502645L, -4790949299002802432L, 7660737757076301951L, -4877893198949419346L,
		471934123486412379L, 5825283425662185189L, -5439047274555886057L, -8485729965659274511L,
		4654873140193228765L, 3509855780506636631L, -676099090210834919L, 7993075904675292443L,
		8262105585179196679L, 6497646546917985172L, 4972252186664545376L, -537114865128556371L,
		6239473470069245828L, -7682604896802532444L, 6524955403743992960L, -1772127518439652771L,
		-2719203075480107236L, -7953442081333666176L, -373781732443782069L, -874630711500963272L,
		-3159189135756581711L, -6019242826912120242L, -5737388390139584492L, -2243900410320529248L,
		-7044918612920176137L, 3425447734835839873L, 5761437943620387705L, 3876579217382094929L,
		-7563922558184701101L, -6966616849451901997L, 7933151747312961311L, 9031642598862684253L,
		5307026869135450004L, 8494866763285865585L, 2839359435892591589L, -1200186998302612123L,
		1813702141716311005L, 7652226301432735266L, 8737788475208234678L, -3011757205013616880L,
		5605267038731866447L, -6070788837573893247L, 6054540164900508918L, 7992449371231865544L,
		2459010964302135960L, -735242048305734513L, -410589690266205758L, -78087309255408500L, 8815519501662878674L,
		-3225482995593872004L, -6194239351345168711L, -6902868726563770871L, -4250143441412603378L,
		8790159889397482465L, 2663006806726134555L, -5545775813959227562L, 2060207642014219892L,
		-4918694524982132449L, 5400626078779293972L, 2453854226966299694L, 5745755862312291111L,
		918742555310364023L, 902435872565649968L, 6192887336619659028L, 5009301481620677316L, -4654806729656396396L,
		-2072121885741833396L, 7402492305896505625L, -3487579260107282018L, 5047888257874408526L,
		-8717971238652462003L, -8336139288096161026L, 1479118144746379891L, 1865775249291370366L,
		-4105782231205439236L, -6018509301891160319L, 7959848463472981150L, 6701901640225947049L,
		-8750594276026739637L, -8597157023982703541L, -6533104423547874665L, -282064736850676141L,
		5945877240532172800L};

	/**
	 * Second header image in the same packing, placed in the right column of the window's first
	 * row.
	 */
	private static final long[]  slogan_gif = {5136714057254008577L, 1801657554267275263L, 7378698125341985932L,
		-8308381882781629726L, -2097889296425322119L, -1374463452084046347L, -749398977724962372L,
		-4846726454570460184L, -7013576343934698101L, -5513945588971885386L, -4767626467090866282L,
		151553436338491689L, 8430758745680875472L, -2962032897904381021L, 2176219565846176055L,
		9090582377262775115L, 6597031758897949815L, 3333655630736005681L, 8986290653392657797L,
		-7874611255531024675L, -5061248162421516183L, -7093278551561171837L, -8091115158588581701L,
		5864701904974496457L, -2528793250191904948L, 6816162739659453131L, 8902123223003428861L,
		-619113386874189071L, -795536550880350225L, -2602824743287853072L, -862968814028013577L,
		-576649440622953027L, -3109201817940483668L, -4092283831799928496L, 6814160377944139494L,
		4346411500727430121L, -1928294285044306228L, -3323600142753479210L, -3615299039266380186L,
		-7419926178176534158L, 8907395998485610655L, -580982099359039489L, -1L, -1L, -1L, -1L, -1L, -1L, -1L,
		-13893632L, 130846598103047L, -108085830504643194L, -8680537053616894578L, -8101815670912281194L,
		-7523097084231377506L, -6944372918555728474L, -6365651522798441216L, 1157726455039571382L,
		-5208208790266767849L, -5854466473329375802L, -8208346774744982578L, -3688217391389158628L,
		2098334219206712798L, -2341274633423936989L, -1791053954643333650L, -1502753085932374538L,
		-578438184788614879L, 2892527743268897285L, -8537939749554851472L, -6862774422063137608L,
		-4466292003571471908L, -3985224788269641032L, 8647231820311110216L, -8356339491831866847L,
		6112704593685597468L, 3347010818905621769L, 2096200751117939880L, -3367250621012369068L,
		1193183572637575217L, -1709528305679597384L, -4542510780712432563L, -8351937977891198921L,
		-4111661376113532930L, 2687035036005500170L, 888591285898846757L, 698694124175183032L, 3472568975522431233L,
		-9058831182559222757L, 4817101230534341634L, 4045042833669816466L, -840957821921606744L,
		6028981129707983534L, 3645783230956841487L, 41703616134797648L, -8857988267402732959L,
		-4212511275580694834L, -4865819391333336315L, -7880236635195401476L, -8493151936053961420L,
		5463359909652205083L, 5486536551590362086L, 1617386075588313234L, 2964329682880987466L,
		-4177298314806882219L, 5503685065412206789L, 1538173438991139336L, -8016271495090085590L,
		1173865313579776706L, -2218269508352341985L, 2373678854457290883L, 1250705135664792252L,
		-9205053382436158698L, 751152358658012392L, 7173955996539158531L, -564981235620053438L, 41096533097091404L,
		1038432181659779108L, -7853929853344150452L, -5177855058578447209L, 4410713712227456530L,
		2779382988879007491L, 2017824402047400230L, -7925442059030210566L, 2893445455347786496L,
		5990466064700540528L, 2924615333239595364L, -407435014561189660L, -7235606022074727912L,
		5938160499509224480L, -8549280247791440560L, -9006020114385983583L, -1891294707112423419L,
		916611672780706108L, 8180101143416389786L, -7558719126243767765L, 2860357822605141868L,
		2171558075247814883L, -7476218715363965780L, -476366137544005219L, -4037977738818160952L,
		-4566997507935133823L, 7064248629075570924L, -4834325714532992798L, 6624722003240380818L,
		-7425631339944338878L, 8039769980992268770L, 477565324921548980L, 77452607691124252L, -1745519688747769725L,
		886616421189763820L, -7491455387711016446L, 296088736115725296L, -1720140165170151628L,
		-5499880299534599744L, 2859008341511184L, 8100323480867382203L, -2959396115123267006L, 7840005571320529760L,
		476577641424527552L, -3399049363408650054L, 6571597659668018895L, 4737731230268701501L,
		-806845458868545562L, -5000216430895542936L, -2560481541132148194L, 8973428022664250382L,
		2509631746087328194L, -3094053202983382246L, 7250941714597761712L, -4502941731787636148L,
		5496869884523117058L, 7893607211971716050L, -5435328451219959171L, -6059273325037256151L,
		-2877534023287541334L, 6822314652093720298L, 703862152129371979L, 4449458880400570327L, 508032504385327642L,
		-877349844342825084L, 5246542622882147080L, -6420978501913072398L, 19730686048879876L, -231037381831563070L,
		741581032673012757L, -6695912731859009830L, 2416575374525977446L, -673035421734074136L,
		6119972939485501133L, 8596265711268667431L, 8224990723714978516L, -368112068214175409L,
		-7322695693340501754L, -9185635231887167080L, 3181421000902648415L, -5038727889627058096L,
		7512744831035586236L, 703137000116003114L, 6961698009608164048L, -9220622570107102837L,
		-9137131211492649534L, 5587015504619405325L, -7973417181525212336L, -3198195956575867379L,
		-4441738825438901755L, 4689362451897031649L, 721021991930637197L, 7729482192757573198L,
		2419156333657984967L, -5242155720630967428L, 2641546990399012657L, -1204807304708478384L,
		85336125522501825L, 820464927473713221L, -1785669484218908326L, 8845180016953272594L, 6354299028669237928L,
		-3025701624434512768L, 5506128420164318384L, 4067542508009362427L, 8522508407126459729L,
		-3813967425187486463L, 3067191161595727401L, 5563109319635312743L, -1217035486157426833L,
		424416720039977316L, 1068299122036153288L, -4143049917005751384L, 4687770505116951584L, 375426055230984848L,
		3230453815515317097L, 2054778728867601971L, -6603667355749113395L, -8327580067734540920L,
		-5040815428144186304L, 5383866155734550856L, 6351012574572061730L, 1360260816342896373L,
		-8522104099079532166L, -3181156679330955922L, 7943826281843595587L, -632284054656253935L,
		-1586957762784785531L, 5224925679345274495L, 8716060813693569788L, 4685482628828567037L,
		2460500215231748367L, 5636366364699833538L, 819325589826905419L, 281846870728461570L, -349979188809062146L,
		6096733925853553210L, -4538730301302736148L, 6671847857811027324L, -5396574163384107002L,
		-248260846699210987L, -7994972611380205491L, 3272651625879535758L, -6725650607506777691L,
		-8215048786560134622L, -894288684578411501L, 3656988941954558561L, -5354964664843947704L,
		2969062281563768299L, 2339363123213486848L, -4916472683607794352L, 3257639921320368390L,
		-7984854038670000462L, -3301180903146052894L, 524397236485245919L, -370817175272799399L,
		2897166998248297497L, 749065535762809432L, 2915424112182498812L, 584630517798993805L, -8898176556414445320L,
		-4460588448218363681L, 1043701258391127040L, 4251398048237748224L};

	static final Color m_white     = Color.white;
	static final Color m_orange    = new Color(16755742);
	static final Color m_grey      = new Color(5000268);
	static final Color m_lightgrey = Color.lightGray;

	/**
	 * Divider printed between report blocks; its length also fixes the width of the bordered lines
	 * produced by `center`.
	 */
	static final String HR = "--------------------------------------------------------------------------------------";

	/**
	 * Sections in display order: the Java runtime section first, then any added by `addSection`;
	 * the manifest is kept apart and rendered last.
	 */
	private Vector<Section> m_sections;
	private String m_product_name;
	private String m_copyright;
	/**
	 * Filled once in the constructor; it stays empty when the class location cannot be found or
	 * read, and then every output skips the manifest block.
	 */
	private Section m_manifest;

	
	/**
	 * The manifest is read here, at construction, through the overridable `getOwnFilePath`, so a
	 * subclass that changes the path lookup affects it.
	 */
	public AboutDialog (String product_name)
	{
		super();
		m_sections     = new Vector<Section>();
		m_copyright    = "Copyright (c) 2000-2007 Example Corp. All rights reserved.";
		m_product_name = "SAP Java Connector";
		m_product_name = product_name;
		m_manifest     = getManifest();

		// Added before any caller sections, so the Java runtime block is always listed first.
		addSection(getJavaVersion());
	}

	
	/**
	 * Appends to the end; the section is held by reference, so entries added to it later still
	 * appear when the report is rendered.
	 */
	public void addSection (Section section)
	{
		m_sections.addElement(section);
	}
	
	
	/**
	 * Returns the archive file or class-path root directory that the class was loaded from, or
	 * null if the class has no class loader, the resource is missing, its protocol is neither jar
	 * nor file, or any step throws.
	 */
	protected static String getFilePathToClass(Class<?> cls)
	{
		String filepath = null;
		try {
			// Resource name of the class file, e.g. "a/b/C.class" for class a.b.C, used both to
			// look it up and to know how many characters to strip from the URL.
			String rsc = cls.getName().replace('.', '/') + ".class";		
			URL url = cls.getClassLoader().getResource(rsc);
			if (url != null) {
				String protocol = url.getProtocol();
				// Other protocols leave the result null because their paths do not map to a local
				// file.
				if ("jar".equals(protocol) || "file".equals(protocol)) {
					filepath = url.getFile();
					// A jar URL's file part looks like "file:/x/y.jar!/a/b/C.class", so the
					// resource name plus "!/" (2 characters) is removed; a file URL looks like
					// "/x/classes/a/b/C.class", so only the resource name plus "/" is removed.
					filepath = filepath.substring(0, filepath.length() - rsc.length() - ("jar".equals(protocol) ? 2 : 1));
					if (filepath.startsWith("jar:"))
						filepath = filepath.substring(4);
					if (filepath.startsWith("file:"))
						filepath = filepath.substring(5);
					// The URL's path is escaped (a space is "%20"); the file name is its decoded form.
					filepath = new File(new URI(filepath).getPath()).getCanonicalPath();
				}
			}
		} catch (Throwable ex) {
		}
		// Any failure above is swallowed and leaves filepath null, so callers must handle a null
		// result.
		return filepath;
	}	


	/**
	 * Reads the archive at `getOwnFilePath` as a zip and parses its manifest entry into "name:
	 * value" entries; on a null path, a missing entry or any exception it returns the section with
	 * whatever was parsed so far.
	 */
	protected Section getManifest ()
	{
		Section section = new Section("Manifest");
		ZipInputStream is = null;
		
		try {
			String path = getOwnFilePath();
			if (path == null)
				return (section);
			is = new ZipInputStream(new FileInputStream(path));

			ZipEntry entry = null;
			// Scans entries in archive order and stops at the first whose name matches the
			// manifest path ignoring case; the stream is then positioned at that entry's data.
			while ((entry = is.getNextEntry()) != null) {
				if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))
					break;
				else
					is.closeEntry();
			}
			// The loop ends with null only when no entry matched, so there is no manifest to
			// parse.
			if (entry == null)
				return (section);

			// Reading through the zip stream reads just the current entry's bytes, using the
			// platform default charset.
			LineNumberReader in = new LineNumberReader(new InputStreamReader(is));
			String line;

			while ((line = in.readLine()) != null) {
				// Only lines with a colon after the first character become entries; blank lines,
				// lines starting with a colon, and colon-free continuation lines are skipped.
				int index_of_separator = line.indexOf(":");
				if (index_of_separator > 0) {

					String name = line.substring(0, index_of_separator).trim();
					String value;
					// indexOf never returns a position at or past the end, so this branch is
					// always taken; for "Key:" the substring after the colon is empty and the
					// value is "".
					if (index_of_separator < line.length() )
						value = line.substring(index_of_separator + 1).trim();
					else
						value = "";

					section.addEntry(name, value);
				}
			}
		}
		catch ( Throwable ex )
		{
		}
		finally
		{
			// Closing the zip stream also closes the file stream beneath it; a close failure is
			// ignored so the parsed section is still returned.
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
			}
		}

		return (section);
	}
	

	/**
	 * Path of the location holding the runtime class of this object, so a subclass packaged in
	 * another archive reports its own manifest.
	 */
	protected String getOwnFilePath ()
	{
		return (getFilePathToClass(this.getClass()));
	}	
		

	/**
	 * Builds the "Java Runtime" section from system properties; a missing property shows up as the
	 * text "null" through string concatenation.
	 */
	private Section getJavaVersion ()
	{
		Section section    = new Section("Java Runtime");
		String  os_version = System.getProperty("os.name")+" "+ System.getProperty("os.version") + " for " + System.getProperty("os.arch");
		String  java_version  = System.getProperty("java.version") + " " + System.getProperty("java.vendor");
		// A reader built without a charset uses the platform default, so `getEncoding` reports
		// that default; the empty byte array means nothing is actually read.
		String  java_codepage = new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding();

		section.addEntry("Operating System", os_version);
		section.addEntry("Java VM", java_version);
		section.addEntry("Java Codepage", java_codepage);
		
		return (section);
	}


	/**
	 * argv must not be null; a first argument equal to "-stdout" in any case selects text output,
	 * and anything else, including no arguments, opens the window.
	 */
	public void show (String argv[])
	{
		if ( argv.length > 0 && argv[0].equalsIgnoreCase("-stdout") )
			printToStdout();
		else
			printToWindow();
	}

	
	/**
	 * Pads str with spaces between '|' borders so the line is as long as HR. With integer division
	 * an odd remainder puts the extra space on the right; for a string longer than the inner width
	 * both loops run zero times and the line overflows the border.
	 */
	private String center (String str)
	{
		// Inner width is HR length minus the two border characters; e.g. an inner width of 84 and
		// a 20-character string give 32 spaces on the left.
		int leftPadding = (HR.length() - 2 - str.length()) / 2;
		int textEnd = leftPadding + str.length();
		int innerWidth = HR.length() - 2;
		
		StringBuffer sb = new StringBuffer(HR.length());
		
		sb.append('|');		
		for ( int i = 0; i < leftPadding; i++ ) sb.append(' ');
		sb.append(str);
		// Fills from the end of the text up to the inner width, which balances the left padding so
		// the closing border lines up with the end of HR.
		for ( int i = textEnd; i < innerWidth; i++ ) sb.append(' ');
		sb.append('|');

		return (sb.toString());
	}

	
	/**
	 * Writes the same report as `printTo`, but to standard output; it is also the fallback when
	 * the window cannot be built.
	 */
	private void printToStdout ( )
	{
		System.out.println(HR);
		System.out.println(center(m_product_name));
		System.out.println(center(m_copyright));
		System.out.println(center("Version Information"));
		System.out.println(HR);

		// The column width comes from the longest entry name across all sections; manifest names
		// do not count because the manifest block is printed differently.
		int maxlen = 0;
		for ( Enumeration<Section> e = m_sections.elements(); e.hasMoreElements() ; )
		{
			Section section = e.nextElement();
			for ( int i = 0; i < section.getNumEntries(); i++ )
			{
				maxlen = Math.max(maxlen, section.getEntryName(i).length());
			}
		}
		// Example: names "Java VM" (7) and "Operating System" (16) give maxlen 20, so " Java VM:"
		// is followed by 13 spaces and " Operating System:" by 4, and both values start in the
		// same column.
		maxlen += 4;
		
		for ( Enumeration<Section> e = m_sections.elements(); e.hasMoreElements() ; )
		{
			Section section = e.nextElement();
			System.out.println(section.getTitle() + ":");

			for ( int i = 0; i < section.getNumEntries(); i++ )
			{
				String name = section.getEntryName(i);
				int padding = maxlen - name.length();
				System.out.print(" " + name + ":");
				for ( int j = 0; j < padding; j++ ) 
				{
					System.out.print(" ");
				}
				System.out.println( section.getEntryValue(i));
			}
		}
		System.out.println(HR);

		// The manifest block appears only when at least one manifest line was parsed, as unpadded
		// "name: value" lines framed by dividers.
		if ( m_manifest != null && m_manifest.getNumEntries() != 0 )
		{
			System.out.println(center(m_manifest.getTitle()));
			System.out.println(HR);
			for ( int i = 0; i < m_manifest.getNumEntries(); i++ )
			{
				System.out.println(m_manifest.getEntryName(i) + ": " + m_manifest.getEntryValue(i));
			} 
			System.out.println(HR);
		}
	}

	/**
	 * Writes the text report to the given writer without flushing or closing it; the caller owns
	 * the writer and must flush it to see the output.
	 */
	public void printTo( PrintWriter pw)
	{
		pw.println(HR);
		pw.println(center(m_product_name));
		pw.println(center(m_copyright));
		pw.println(center("Version Information"));
		pw.println(HR);

		int maxlen = 0;
		for ( Enumeration<Section> e = m_sections.elements(); e.hasMoreElements() ; )
		{
			Section section = e.nextElement();
			for ( int i = 0; i < section.getNumEntries(); i++ )
			{
				maxlen = Math.max(maxlen, section.getEntryName(i).length());
			}
		}
		maxlen += 4;
		
		for ( Enumeration<Section> e = m_sections.elements(); e.hasMoreElements() ; )
		{
			Section section = e.nextElement();
			pw.println(section.getTitle() + ":");

			for ( int i = 0; i < section.getNumEntries(); i++ )
			{
				String name = section.getEntryName(i);
				int padding = maxlen - name.length();
				pw.print(" " + name + ":");
				for ( int j = 0; j < padding; j++ ) 
				{
					pw.print(" ");
				}
				pw.println( section.getEntryValue(i));
			}
		}
		pw.println(HR);

		if ( m_manifest != null && m_manifest.getNumEntries() != 0 )
		{
			pw.println(center(m_manifest.getTitle()));
			pw.println(HR);
			for ( int i = 0; i < m_manifest.getNumEntries(); i++ )
			{
				pw.println(m_manifest.getEntryName(i) + ": " + m_manifest.getEntryValue(i));
			} 
			pw.println(HR);
		}
		
	}
	
	/**
	 * Builds a non-resizable two-column window: a left label column and a right value column, one
	 * row per GridBagLayout row. Closing the window or pressing the button ends the JVM through
	 * System.exit(0).
	 */
	private void printToWindow ( )
	{
		try {
			Font title_font = new Font("Helvetica", Font.BOLD, 16);
			Font header_font = new Font("Helvetica", Font.BOLD, 14);
			Font normal_font = new Font("Helvetica", Font.PLAIN, 12);		

			Frame frame = new Frame(m_product_name);
	
			// Closing the frame exits the whole process rather than just disposing of the window.
			class WindowHandler extends WindowAdapter {
				@Override
				public void windowClosing(WindowEvent evt) {
					System.exit(0);
				}
			}
			frame.addWindowListener(new WindowHandler());
	
			frame.setBackground(m_white);
			frame.setFont(title_font);
	
			// c0 is built here but never passed to setConstraints below.
			GridBagConstraints c0 = new GridBagConstraints();
			c0.fill = GridBagConstraints.BOTH;
			c0.weightx = 0.0;
			c0.gridwidth = GridBagConstraints.REMAINDER;
			c0.gridheight = 1;
			c0.insets = new Insets(0, 0, 0, 0);
	
			// The c1 variants place a cell in the left column (17 grid cells wide); the c2
			// variants use REMAINDER to end the row. Each c1 or c1n component must be followed by
			// a c2 or c2n one, or the next cell joins the wrong row.
			GridBagConstraints c1 = new GridBagConstraints();
			c1.fill = GridBagConstraints.BOTH;
			c1.weightx = 1.0;
			c1.anchor = GridBagConstraints.WEST;
			c1.gridwidth = 17;
			c1.gridheight = 1;
			c1.insets = new Insets(0, 0, 0, 0);
			
			GridBagConstraints c2 = new GridBagConstraints();
			c2.fill = GridBagConstraints.BOTH;
			c2.weightx = 1.0;
			c2.gridwidth = GridBagConstraints.REMAINDER;
			c2.anchor = GridBagConstraints.WEST;
			c2.gridheight = 1;
			c2.insets = new Insets(0, 0, 0, 0);

			// The n variants have zero horizontal weight and anchor NORTHWEST; they are used for
			// continuation rows of wrapped values.
			GridBagConstraints c1n = new GridBagConstraints();
			c1n.fill = GridBagConstraints.BOTH;
			c1n.weightx = 0.0;
			c1n.anchor = GridBagConstraints.NORTHWEST;
			c1n.gridwidth = 17;
			c1n.gridheight = 1;
			c1n.insets = new Insets(0, 0, 0, 0);

			GridBagConstraints c2n = new GridBagConstraints();
			c2n.fill = GridBagConstraints.BOTH;
			c2n.weightx = 0.0;
			c2n.gridwidth = GridBagConstraints.REMAINDER;
			c2n.anchor = GridBagConstraints.NORTHWEST;
			c2n.gridheight = 1;
			c2n.insets = new Insets(0, 0, 0, 0);
			
			GridBagLayout layout = new GridBagLayout();
	
			Panel panel;
			frame.add(panel = new Panel(layout), "Center");
	
			Picture picture;
			// Header row: left picture on a coloured background in the left column, second picture
			// ending the row.
			panel.add( picture = new Picture(father_son_gif, Picture.CENTER));
			picture.setBackground(m_grey);
			layout.setConstraints(picture, c1);
			// setConstraints stores a copy of the constraints, so changing c2's anchor just for
			// the second picture and restoring it afterwards leaves other components unaffected.
			c2.anchor = GridBagConstraints.NORTH;
			panel.add( picture = new Picture(slogan_gif, Picture.CENTER) );
			layout.setConstraints(picture, c2);
			c2.anchor = GridBagConstraints.WEST;
	
			Label label;
			// Blank left-column labels keep the two-column shape on rows whose only real content
			// is on the right.
			panel.add( label = new Label("   ", Label.CENTER) );
			label.setFont(header_font);
			label.setBackground(m_orange);
			layout.setConstraints(label, c1);
			panel.add( label = new Label(m_product_name, Label.CENTER) );
			label.setFont(title_font);
			label.setForeground(m_grey);
			label.setBackground(m_orange);
			layout.setConstraints(label, c2);
			panel.add( label = new Label("   ", Label.LEFT) );
			label.setBackground(m_grey);
			layout.setConstraints(label, c1);
			panel.add( label = new Label(m_copyright, Label.CENTER) );
			label.setFont(normal_font);
			label.setForeground(m_grey);
			layout.setConstraints(label, c2);
	
			// Each section adds a title row (title on the left, blank cell on the right) followed
			// by one or more rows per entry.
			for ( Enumeration<Section> e = m_sections.elements(); e.hasMoreElements() ; )
			{
				Section section = e.nextElement();
				panel.add( label = new Label(" " + section.getTitle(), Label.LEFT));
				label.setFont(header_font);
				label.setBackground(m_grey);
				label.setForeground(m_white);
				layout.setConstraints(label, c1);
				// The constraints are set right after add, before the colours; the order of these
				// two steps does not matter for layout, because layout happens at pack.
				panel.add( label = new Label(" ", Label.LEFT) );
				layout.setConstraints(label, c2);
				label.setBackground(m_white);
				label.setForeground(m_grey);
	
				for ( int i = 0; i < section.getNumEntries(); i++ )
				{
					String name = section.getEntryName(i);
					String value = section.getEntryValue(i);
					
					// wrap values at roughly 60 characters per row
					double lineWidth = (new Label()).getFontMetrics(normal_font).getStringBounds("A", label.getGraphics()).getWidth() * 60;
					int offset = 0;
					
					// An empty value never enters this loop, so that entry gets no row at all in
					// the window.
					while ( offset < value.length() )
					{
						StringBuilder rowString = new StringBuilder();
						// The first row of an entry carries the entry name on the left; later rows
						// of the same value get an empty left cell instead.
						if ( offset == 0)
						{
							panel.add( label = new Label("   " + name + ":", Label.LEFT) );
							label.setFont(normal_font);
							label.setBackground(m_grey);
							label.setForeground(m_white);
							layout.setConstraints(label, c1);
							label = new Label();
							FontMetrics fm = label.getFontMetrics(normal_font);
							// Characters are appended while the row is still narrower than the
							// limit, so a row can end up one character wider than lineWidth; every
							// pass takes at least one character, so the outer loop always
							// advances.
							while ( lineWidth > fm.getStringBounds(rowString.toString(), label.getGraphics()).getWidth() && offset < value.length()  )
								rowString.append(value.charAt(offset++));
							label.setText(rowString.toString());
							label.setAlignment(Label.LEFT);
							panel.add( label );
							label.setFont(normal_font);
							label.setBackground(m_white);
							label.setForeground(m_grey);
							layout.setConstraints(label, c2);
						}
						else
						{
							// Continuation row for a long value: an empty left cell under c1n and
							// the next slice of the value under c2n.
							panel.add( label = new Label("", Label.LEFT) );
							label.setFont(normal_font);
							label.setBackground(m_grey);
							label.setForeground(m_white);
							layout.setConstraints(label, c1n);
							label = new Label();
							FontMetrics fm = label.getFontMetrics(normal_font);
							while ( lineWidth > fm.getStringBounds(rowString.toString(), label.getGraphics()).getWidth() && offset < value.length()  )
								rowString.append(value.charAt(offset++));
							label.setText(rowString.toString());
							label.setAlignment(Label.LEFT);
							panel.add( label );
							label.setFont(normal_font);
							label.setBackground(m_white);
							label.setForeground(m_grey);
							layout.setConstraints(label, c2n);
						}
					}	
				}
			}
	
			// The manifest is shown as a read-only text area with one "name: value" per line,
			// placed below a title row and beside a blank left cell.
			if ( m_manifest != null && m_manifest.getNumEntries() > 0 )
			{
				StringBuffer sb = new StringBuffer();
				
				for ( int i = 0; i < m_manifest.getNumEntries(); i++ )
				{
					sb.append(m_manifest.getEntryName(i));
					sb.append(": ");
					sb.append(m_manifest.getEntryValue(i));
					sb.append('\n');
				}
		
				panel.add( label = new Label(" " + m_manifest.getTitle(), Label.LEFT) );
				label.setFont(header_font);
				label.setBackground(m_grey);
				label.setForeground(m_white);
				layout.setConstraints(label, c1);
				panel.add( label = new Label(" ", Label.LEFT) );
				label.setBackground(m_white);
				label.setForeground(m_grey);
				layout.setConstraints(label, c2);
	
				panel.add( label = new Label("   ", Label.LEFT) );
				label.setFont(header_font);
				label.setBackground(m_grey);
				label.setForeground(m_white);
				layout.setConstraints(label, c1);
				TextArea text;
				// The text area takes the full manifest text at once; content beyond its visible
				// area is reached by scrolling.
				panel.add( text = new TextArea(sb.toString()) );
				layout.setConstraints(text, c2);
				text.setFont(normal_font);
				text.setBackground(m_lightgrey);
				text.setForeground(m_grey);
				text.setEditable(false);
			}
				
			// A new panel for the bottom edge of the frame; the main panel stays in the frame's
			// centre region.
			panel = new Panel(new FlowLayout());
			panel.setBackground(m_orange);
			frame.add(panel, "South");
	
			Button button = new Button(" Close ");
			button.setBackground(m_grey);
			button.setForeground(m_white);
			panel.add( button );
			// The button, like closing the window, ends the process with exit status 0.
			button.addActionListener(
				new ActionListener() {
					public void actionPerformed ( ActionEvent evt )
				{
					System.exit(0);
				}
			}
			);
	
			// pack computes the size from the layout; setting the size to the preferred size
			// afterwards fixes it, since the frame cannot be resized.
			frame.setResizable(false);
			frame.pack();
			frame.setSize(frame.getPreferredSize());
			frame.setVisible(true);
		}
		catch ( Throwable ex )
		{
			// Any failure while building or showing the window, for example when no display is
			// available and the Frame constructor throws, falls back to the text report on
			// standard output after printing the stack trace.
			ex.printStackTrace();
			printToStdout();
		}
	}

}
