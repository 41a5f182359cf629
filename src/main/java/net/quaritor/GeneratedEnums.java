package net.quaritor;

/**
 * Holder of integer code groups. Plain int constants can serve as switch labels and are stored or
 * compared as raw numbers.
 */
public final class GeneratedEnums
{
	/**
	 * Only a namespace, so it cannot be instantiated.
	 */
	private GeneratedEnums() {}

	/**
	 * Identifier kinds run from 0 to 4 with no gaps.
	 */
	public static final class VPNIdType
	{
		private VPNIdType() {}

		//@D! Email address.
		public static final int EMAIL = 0;
		// RDN (Relative Distinguished Name).
		public static final int DISTINGUISHED_NAME = 1;
		//@D! Fully qualified domain name (unique dotted domain name).
		public static final int DNSNAME = 2;
		// Device identifier.
		public static final int KEY_ID = 3;
		//@D! IP address (IPv4).
		public static final int IPADDRESS = 4;
		
	}

	/**
	 * Only 0 and 1 are defined. Any other value has no name here.
	 */
	public static final class CallDirection
	{
		private CallDirection() {}

		// Incoming call.
		public static final int INCOMING = 0;
		// Outgoing call.
		public static final int OUTGOING = 1;
		
	}

	/**
	 * Numbering starts at 1, so 0 is not a valid rule type.
	 */
	public static final class FileSyncRuleType
	{
		private FileSyncRuleType() {}

		// Application.LegacyContent = 1
		public static final int LEGACY = 1;
		// Application.ContentLocker = 2
		public static final int CONTENT_LOCKER = 2;
		
	}

	/**
	 * Status codes run from 0 to 4 with no gaps, in declaration order.
	 */
	public static final class CallStatus
	{
		private CallStatus() {}

		// Missed call.
		public static final int MISSED = 0;
		// Not answered call.
		public static final int NO_ANSWER = 1;
		// Connected call.
		public static final int CONNECTED = 2;
		// Voicemail call.
		public static final int VOICEMAIL = 3;
		// Blocked call.
		public static final int BLOCKED = 4;
		
	}

	/**
	 * Declaration order is not numeric order. Negative values are the unknown and failure states,
	 * 0 to 5 are the normal lifecycle, and 100 and up are removal states.
	 */
	public static final class ContentStatus
	{
		private ContentStatus() {}

		/**
		 * -1 is the only unknown state. A check such as "less than zero means failure" would also
		 * catch this value.
		 */
		public static final int UNKNOWN = -1;
		public static final int DOWNLOADED = 0;
		public static final int ON_DEMAND = 1;
		/**
		 * -3 is not used, so failure codes are not contiguous.
		 */
		public static final int DOWNLOAD_FAIL = -2;
		public static final int DOWNLOADING = 2;
		public static final int DOWNLOAD_FAIL_INSUFFICIENT_STORAGE = -4;
		public static final int VIEWED = 3;
		/**
		 * The range from 6 to 99 is not used. The removal states are kept apart from the lifecycle
		 * values.
		 */
		public static final int NOT_UNTIL = 4;
		public static final int EXPIRED = 5;
		/**
		 * REMOVED and PENDING_REMOVE are the only codes of 100 or more.
		 */
		public static final int REMOVED = 100;
		public static final int PENDING_REMOVE = 101;
		
	}

	/**
	 * Zero is the unknown type, so a default int value reads as UNKNOWN.
	 */
	public static final class AntivirusItemType
	{
		private AntivirusItemType() {}

		// Unknown blacklist type.
		public static final int UNKNOWN = 0;
		// Application black listing.
		public static final int APPLICATION = 1;
		// File black listing.
		public static final int FILE = 2;
		
	}

	/**
	 * Levels run from 0 to 7. Values above WPA are EAP variants, not stronger or weaker steps on
	 * one scale.
	 */
	public static final class WirelessPolicySecurityLevel
	{
		private WirelessPolicySecurityLevel() {}

		//@D! No encryption, open network; not recommended.
		public static final int OPEN = 0;
		// Use Wireless Encryption Protocol (WEP).
		public static final int WEP = 1;
		//@D! Use Wireless Protected Access (WPA).
		public static final int WPA = 2;
		//@D! Use EAP Layer Authentication (LEAP) protocol.
		public static final int EAPLEAP = 3;
		// Use EAP-Flexible Authentication via Secured Tunneling (FAST) protocol.
		public static final int EAPFAST = 4;
		//@D! Use EAP Challenge Handshake Authenticating Protocol Protected Extensible Authentication Protocol (EAP-CHAP/PEAP) protocol.
		public static final int EAPPEAP = 5;
		// Use EAP Tunneling Transport Layer Security (EAP/TTLS) protocol.
		public static final int EAPTTLS = 6;
		//@D! Use EAP Transport Layer Security (EAP/TLS) protocol.
		public static final int EAPTLS = 7;
		
	}

	/**
	 * Values 0 to 3 are the only defined codes. SOMETHING is a name of its own, not a fallback.
	 */
	public static final class PasswordQuality
	{
		private PasswordQuality() {}

		//@D! Alphanumeric password.
		public static final int ALPHANUMERIC = 0;
		//@D! Alphabetic password.
		public static final int ALPHABETIC = 1;
		//@D! Numeric password.
		public static final int NUMERIC = 2;
		// Password option.
		public static final int SOMETHING = 3;
		
	}

	/**
	 * Each value is a distinct power of two, so the values combine as bit flags. For example,
	 * LAUNCH_ENABLED | IS_MANAGED is 17, and (props & IS_RUNNING) != 0 tests for one flag.
	 */
	public static final class AndroidApplicationProperties
	{
		private AndroidApplicationProperties() {}

		// Indicates if application launch is enabled. Note that this cannot be used to enable launching of system applications.
		public static final int LAUNCH_ENABLED = 1;
		// Indicates if application uninstallation is enabled. Note that this cannot be used to enable uninstallation of system applications.
		public static final int UNINSTALLATION_ENABLED = 2;
		// Indicates whether the application is running.
		public static final int IS_RUNNING = 4;
		// Indicates if application installation is enabled.
		public static final int INSTALLATION_ENABLED = 8;
		// Indicates that this application is managed, so can be installed and uninstalled.
		public static final int IS_MANAGED = 16;
		
	}

	/**
	 * Inclusive range of device manager codes. Of the DeviceAPI values, 901 to 904 fall inside it,
	 * while 900 and 910 fall outside.
	 */
	public static final class DevicePlatformBound
	{
		private DevicePlatformBound() {}

		/**
		 * With 901 as the lower bound, ANDROID22_ENTERPRISE (900) is excluded.
		 */
		public static final int DEVICE_MANAGER_LOWER_BOUND = 901;
		/**
		 * 905 to 909 lie inside the range but have no DeviceAPI constant.
		 */
		public static final int DEVICE_MANAGER_UPPER_BOUND = 909;
		
	}

	/**
	 * Codes are grouped by numeric block: 900s for the generic and enterprise APIs, 920s for one
	 * vendor's APIs, and 800s for another vendor's. Zero means no API.
	 */
	public static final class DeviceAPI
	{
		/**
		 * Only a namespace, so it cannot be instantiated.
		 */
		private DeviceAPI() {}

		// Generic Android 2.2 device API.
		public static final int ANDROID22_ENTERPRISE = 900;
		// Android 2.3 device API.
		public static final int ANDROID23_ENTERPRISE = 901;
		// Android 3.0 device API.
		public static final int ANDROID30_ENTERPRISE = 902;
		// Android 4.0 device API.
		public static final int ANDROID40_ENTERPRISE = 903;
		// Android 4.1 device API.
		public static final int ANDROID41_ENTERPRISE = 904;
		// Generic Android device API.
		public static final int ANDROID_GENERIC = 910;
		/**
		 * 911 sits just after ANDROID_GENERIC and outside the device manager range.
		 */
		public static final int GINGERBREAD_HONEYWELL = 911;
		/**
		 * The 920 block repeats the last digit pattern of 900 to 903 for the same platform levels.
		 */
		public static final int ANDROID_LG22 = 920;
		public static final int ANDROID_LG23 = 921;
		public static final int ANDROID_LG30 = 922;
		public static final int ANDROID_LG40 = 923;
		/**
		 * 924 to 926 are not used.
		 */
		public static final int ANDROID_LENOVO40 = 927;
		/**
		 * 801 to 805 form one contiguous series. 810 and 811 start a second block.
		 */
		public static final int SAMSUNG_MDM_V1 = 801;
		public static final int SAMSUNG_MDM_V2 = 802;
		public static final int SAMSUNG_MDM_V21 = 803;
		public static final int SAMSUNG_MDM_V3 = 804;
		public static final int SAMSUNG_MDM_V4 = 805;
		/**
		 * Kept apart from the 80x series by the gap from 806 to 809.
		 */
		public static final int SAMSUNG_RC_V1 = 810;
		/**
		 * Shares the 81x block with SAMSUNG_RC_V1, even though its name carries no vendor prefix.
		 */
		public static final int ANDROID_RC_PLUS = 811;
		// No device API.
		public static final int NONE = 0;
		
	}

	/**
	 * Categories run contiguously from 0 to 82, which gives 83 values. A table indexed by these
	 * codes needs 83 entries.
	 */
	public static final class WebrootCategory
	{
		/**
		 * Only a namespace, so it cannot be instantiated.
		 */
		private WebrootCategory() {}

		// Sites that provide information or arguments in favor of or against abortion, or that provide information or arguments in favor of or against birth control, or that offer or provide the sale of birth control products.
		public static final int ABORTION = 0;
		// Pro-choice stance on abortion.
		public static final int ABORTION_PRO_CHOICE = 1;
		// Pro-life stance on abortion.
		public static final int ABORTION_PRO_LIFE = 2;
		// Sites that are in favor of, provide information on, or are used to purchase, transfer, grow, or consume any product with less than legal limits of delta-9-tetra-hydrocarbinol (THC), or the drug abuse of any legal or illegal drug including alcohol, cocaine, heroin, etc.
		public static final int ABUSED_DRUGS = 3;
		// Sites that contain or relate to text, pictures or other that are considered to be of an adult or sexual nature, or that advertise or provide links to non-family-friendly entertainment venues, or that display or promote the sale or use of sex toys, or sites that provide images that are intended to be sexually exciting.
		public static final int ADULT_AND_PORNOGRAPHY = 4;
		// Sites that serve as online auctions. Includes peer-to-peer (P2P) auction sites.
		public static final int AUCTIONS = 5;
		// Sites that provide information on, promote, or support the sale of alcoholic beverages, tobacco products, or associated paraphernalia. This does not include sites that sell both alcohol-related items and a wide variety of non-alcohol-related items.
		public static final int ALCOHOL_AND_TOBACCO = 6;
		// Sites that provide information on, promote, or support business practices or economic conditions, or regional or global financial information.
		public static final int BUSINESS_AND_ECONOMY = 7;
		// Sites that use vulnerable computers in a coordinated fashion.
		public static final int BOT_NETS = 8;
		// Sites that provide information about computers and technology, including hardware, software, society and the Internet. This does not include computer certification and training.
		public static final int COMPUTER_AND_INTERNET_INFO = 9;
		// Sites that provide information or tools for security on computers or the Internet.
		public static final int COMPUTER_AND_INTERNET_SECURITY = 10;
		// Sites that provide fast-breaking developments related to computers. This does not include promotional sites and does not include journals that are also categorized in Computer and Internet Information.
		public static final int COMPUTER_NEWS = 11;
		// Sites that have been confirmed by Webroot to be spam sources, where email and comments are sent that have a main purpose of increasing ranking, misleading the reader, or sending unsolicited advertising.
		public static final int CONFIRMED_SPAMSOURCES = 12;
		// Sites that are used primarily to deliver content or related infrastructure for hosted web sites. This does not include web-hosting sites, search engine results and infrastructure sites.
		public static final int CONTENT_DELIVERY_NETWORKS = 13;
		// Sites that promote cults, use of mysticism with questionable or deceptive practices, psychics, fortune tellers, astrology, tarot, and related services.
		public static final int CULT_AND_OCCULT = 14;
		// Sites that promote methods of establishing relationships over the Internet with the intention of ending with offline meetings. This does not include sites of an adult or pornographic nature.
		public static final int DATING = 15;
		// Sites that are no longer active or serving any content. This does not include sites that are parked or for sale.
		public static final int DEAD_SITES = 16;
		// Sites that include URL parameters in query strings that could generate dynamic content.
		public static final int DYNAMICALLY_GENERATED_CONTENT = 17;
		// Sites that provide educational content. This includes online training and education, colleges, universities, and formal educational institutions, and also sites that list scholarships and provide information about financing an education.
		public static final int EDUCATIONAL_INSTITUTIONS = 18;
		// Sites that provide information or resources related to literature, performing arts, and visual arts, including speakers, comedians and all forms of entertainment. This also includes museums, galleries and public broadcasting. It does not include sites that generally focus on fan fiction and similar amateur work.
		public static final int ENTERTAINMENT_AND_ARTS = 19;
		// Sites that provide information or resources related to cosmetics and non-medical beauty treatments, modeling agencies, clothing, and bags.
		public static final int FASHION_AND_BEAUTY = 20;
		// Sites that provide information about general and personal finance, or that provide the ability to do online banking or to trade and manage stocks, or that provide news about stocks and other investment vehicles.
		public static final int FINANCIAL_SERVICES = 21;
		// Sites that allow Internet gambling with games of chance and/or by wagering on the occurrence of an event, or on the outcome of sports events, and online casinos.
		public static final int GAMBLING = 22;
		// Sites that provide game rules, downloads, forums and other gaming related information. This does not include sites that have electronic games as an occasional part of their service.
		public static final int GAMES = 23;
		// Sites that provide information about government, government websites, military or law enforcement agencies.
		public static final int GOVERNMENT = 24;
		// Sites that illegally or questionably provide access to or the use of communications equipment or software, provide or promote the illegitimate use of computer software, hardware or electronics, and provide information that may assist in the are committing fraud or illegal activities. This does not include sites that provide general information on these topics.
		public static final int HACKING = 25;
		// Sites that provide information on health care, fitness, well-being, allopathic or alternative treatments, drugs and medicines.
		public static final int HEALTH_AND_MEDICINE = 26;
		// Sites that provide information or resources related to household issues and products, gardening, home improvement, design, hiring home improvement contractors, or selling home décor items.
		public static final int HOME_AND_GARDEN = 27;
		// Sites that provide information related to hunting or fishing, such as equipment and regulations, and sites that sell equipment, such as guns and related items.
		public static final int HUNTING_AND_FISHING = 28;
		// Sites that allow a user to specifically search for and display video or image results from the Internet for a given search criteria.
		public static final int IMAGE_AND_VIDEO_SEARCH = 29;
		// Sites that allow users to use instant messaging.
		public static final int IMCLIENT = 30;
		// Sites that provide professional or amateur financial advice through articles, calculators, or interactive tools, and include sites that provide stock quotes or other financial information.
		public static final int INDIVIDUAL_STOCK_ADVICE_AND_TOOLS = 31;
		// Sites that provide online discussions or chat through email or other mechanisms.
		public static final int INTERNET_COMMUNICATIONS = 32;
		// Sites that provide an online entry point to the Internet, or that may include resources or online services such as search, email, news and links to other major content areas on the Web.
		public static final int INTERNET_PORTALS = 33;
		// Sites that allow Internet-native telephony.
		public static final int INTERNET_TELEPHONY_CLIENT = 34;
		// Sites that provide an avenue for online postings of employment opportunities and for which job seekers may submit applications.
		public static final int JOB_SEARCH = 35;
		// Sites that promote information gathering tools of an invasive nature, particularly keystrokes, email, and instant messages.
		public static final int KEYLOGGERS_AND_MONITORING = 36;
		// Sites with comics and animations that target kids, explicit warez (illegal crackz and keygenz), and cracking (related to unauthorized manipulation of computer programs or hacking), and activities targeting kids such as parenting sites.
		public static final int KIDS = 37;
		// Sites that provide information or resources related to the practice of law and the legal profession such as legal associations, law firms, and legal news.
		public static final int LEGAL = 38;
		// Sites that provide limited-interest, strictly location-centric information. This also includes ISP web services.
		public static final int LOCAL_INFORMATION = 39;
		// Sites that have been confirmed to be part of a list of malwareHosts or domains; sites identified as being involved in keylogging malware, fishy mouth; sites that contain scraper script or scraper ads, and have been marked as such by the Research and Intelligence Information Science systems; or sites that are related to common child-porn URLs. This category is for long-term, known sites that are not slated for review or for sites that should not be censored.
		public static final int MALWARE_SITES = 40;
		// Sites that offer services, blogs, information, discussions or sales related to marijuana.
		public static final int MARIJUANA = 41;
		// Sites that provide information about the military, weaponry or issues.
		public static final int MILITARY = 42;
		// Sites that provide coverage of motor vehicles or nautical vehicles including boats, bikes and cars.
		public static final int MOTOR_VEHICLES = 43;
		// Sites that provide access to music libraries, music production and musical events and blogs.
		public static final int MUSIC = 44;
		// Sites that are considered to be news or media in nature, or that provide the ability to obtain or distribute written information or multimedia material; general news sites, sites that are magazine or journal based, sites that provide photojournalism.
		public static final int NEWS_AND_MEDIA = 45;
		// Sites that display nudity or are otherwise unsuitable for minors.
		public static final int NUDITY = 46;
		// Sites that provide entertaining online greeting cards or cards that are delivered by email.
		public static final int ONLINE_GREETING_CARDS = 47;
		// Sites that include open HTTP proxies, often used for anonymous web surfing.
		public static final int OPEN_HTTPPROXIES = 48;
		// Parked sites devoid of legitimate content that are not owned by spammers. If similar sites are legitimately offering which can be linked to a category, then they will belong in that category rather than parked domains.
		public static final int PARKED_DOMAINS = 49;
		// PayTo sites.
		public static final int PAYTO_SURF = 50;
		// Peer-to-peer sites that allow users to share files and sources. Does not include auction sites.
		public static final int PEERTO_PEER = 51;
		// Sites for personal web pages, blogs and forums. If it appears likely that the site may have been hijacked, and it fits into one of these categories, mark it to be reviewed.
		public static final int PERSONAL_SITES_AND_BLOGS = 52;
		// Sites that provide personal data storage service.
		public static final int PERSONAL_STORAGE = 53;
		// Sites that provide information on matters relating to philosophy, and promote political ideologies, ideas, discussions and opinions. This category does not include sites that promote hate speech or other negative information.
		public static final int PHILOSOPHY_AND_POLITICAL_ADVOCACY = 54;
		// Sites that are designed to deliberately misinform or mislead to trick users into divulging personal data and private information. This does not include sites with the primary function of selling spam and does not include sites that abuse a legitimate company or individual name. This does not include parked domains.
		public static final int PHISHING_AND_OTHER_FRAUDS = 55;
		// Sites that are used for private IP/network addresses, such as 10.X.X.X, 172.16-31.X.X and 192.168.X.X as defined in RFC 1918.
		public static final int PRIVATE_IPADDRESSES = 56;
		// Sites that provide information or techniques to bypass the filter.
		public static final int PROXY_AVOIDANCE_AND_ANONYMIZERS = 57;
		//@D! Questionable, potentially disreputable and disruptive content that does not explicitly qualify for any other category. This does not include sites that raise ethical, moral or legal questions.
		public static final int QUESTIONABLE = 58;
		// Sites that provide information related to the buying, selling or renting of property.
		public static final int REAL_ESTATE = 59;
		// Sites that provide information about or the ability to participate in recreational activities, such as toys, games, and clubs.
		public static final int RECREATION_AND_HOBBIES = 60;
		// Sites that provide content that is similar to an online dictionary, encyclopedia, almanac or trivia site. This does not include an individual or organization's web page and online schoolwork or turning in homework or term papers.
		public static final int REFERENCE_AND_RESEARCH = 61;
		// Sites that provide information about or promote various religions, or provide spiritual advice.
		public static final int RELIGION = 62;
		// Sites that index other sites on the Internet.
		public static final int SEARCH_ENGINES = 63;
		// Sites that provide any material dealing with puberty, sex, sexual practices, sensual development, pregnancy, sexually transmitted disease, sexual orientation or sex-oriented media.
		public static final int SEX_EDUCATION = 64;
		// Sites that allow shareware and freeware downloads of software, screensavers, PDAs, utilities, icons and wallpaper. This does not include sites that contain additional content that qualifies in other categories, such as pornography, games and violence.
		public static final int SHAREWARE_AND_FREEWARE = 65;
		// Sites that provide any information about consuming or purchasing clothing, cosmetics, accessories, appliances, electronics, hardware, software, vehicles and other goods and services.
		public static final int SHOPPING = 66;
		// Sites that provide the ability to tag links and insert comments. This does not include message boards.
		public static final int SOCIAL_NETWORKING = 67;
		// Sites that provide information or advocate for topics about or related to society or culture, including groups or cultures related to their gender, sexuality, political and social belief, age, lifestyle or religious or non-religious choices.
		public static final int SOCIETY = 68;
		// Sites discovered sending spam email, comment spam or following patterns characteristic of spamming. This does not include sites that have a main purpose of selling or advertising goods or services; those sites belong in Web Advertisements.
		public static final int SPAMURLS = 69;
		// Sites that provide any information related to sports or sporting events.
		public static final int SPORTS = 70;
		// Sites that provide methods to use a user's system that alter the security posture, compromise privacy or abuse network bandwidth.
		public static final int SPYWARE_AND_ADWARE = 71;
		// Sites that provide streamed radio.
		public static final int STREAMING_MEDIA = 72;
		// Sites that provide information about or the ability to purchase swimsuits or other intimate apparel.
		public static final int SWIMSUITS_AND_INTIMATE_APPAREL = 73;
		// Sites that provide general lesson plans, teaching guides, and skill training or drilling and practice tools.
		public static final int TRAINING_AND_TOOLS = 74;
		// Sites that provide an avenue to translate web text between languages, and multilingual translation sites.
		public static final int TRANSLATION = 75;
		// Sites that provide travel services such as airlines, hotels, rental cars and rentals.
		public static final int TRAVEL = 76;
		// Uncategorized sites.
		public static final int UNCATEGORIZED = 77;
		// Sites discovered sending spam email, comment spam or following patterns characteristic of spamming, but not yet confirmed by Webroot as being spam sources. This does not include sites that have a main purpose of selling or advertising goods or services; those sites belong in Web Advertisements.
		public static final int UNCONFIRMED_SPAMSOURCES = 78;
		// Sites that provide information about, promotion of, or links to sites that sell, review or describe weapons such as guns, knives or martial arts devices, or provide information on their use, accessories or other modifications.
		public static final int WEAPONS = 79;
		// Sites that host advertisements and banner ads.
		public static final int WEB_ADVERTISEMENTS = 80;
		// Sites that allow users to read or send email through a web interface.
		public static final int WEB_BASED_EMAIL = 81;
		// Sites that host pages for the Internet.
		public static final int WEB_HOSTING = 82;
		
	}

}
