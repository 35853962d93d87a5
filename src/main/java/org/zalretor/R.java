package org.zalretor;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int ic_launcher = 2131230822;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131689529;
		public static final int louis_ttd_AFR_ZA_G1 = 2131689565;
		public static final int louis_ttd_BG = 2131689566;
		public static final int louis_ttd_BH = 2131689567;
		public static final int louis_ttd_BO = 2131689568;
		public static final int louis_ttd_BOXES = 2131689569;
		public static final int louis_ttd_CA_G1 = 2131689570;
		public static final int louis_ttd_CHR_US_G1 = 2131689571;
		public static final int louis_ttd_CKB_G1 = 2131689572;
		public static final int louis_ttd_CS_G1 = 2131689573;
		public static final int louis_ttd_CY_CY_G2 = 2131689574;
		public static final int louis_ttd_DA_DK_G26 = 2131689575;
		public static final int louis_ttd_DA_DK_G28 = 2131689576;
		public static final int louis_ttd_DA_LT = 2131689577;
		public static final int louis_ttd_DE_CHESS = 2131689578;
		public static final int louis_ttd_DE_CH_G1 = 2131689579;
		public static final int louis_ttd_DE_CH_G2 = 2131689580;
		public static final int louis_ttd_DE_DE_COMP8 = 2131689581;
		public static final int louis_ttd_DE_DE_G1 = 2131689582;
		public static final int louis_ttd_DE_DE_G2 = 2131689583;
		public static final int louis_ttd_DRA = 2131689584;
		public static final int louis_ttd_EN_CA = 2131689585;
		public static final int louis_ttd_EN_CHESS = 2131689586;
		public static final int louis_ttd_EN_GB_COMP8 = 2131689587;
		public static final int louis_ttd_EN_GB_G2 = 2131689588;
		public static final int louis_ttd_EN_IN_G1 = 2131689589;
		public static final int louis_ttd_EN_UEB_G1 = 2131689590;
		public static final int louis_ttd_EN_UEB_G2 = 2131689591;
		public static final int louis_ttd_EN_US_COMP6 = 2131689592;
		public static final int louis_ttd_EN_US_COMP8 = 2131689593;
		public static final int louis_ttd_EN_US_COMPBRL = 2131689594;
		public static final int louis_ttd_EN_US_G1 = 2131689595;
		public static final int louis_ttd_EN_US_G2 = 2131689596;
		public static final int louis_ttd_EN_US_INTERLINE = 2131689597;
		public static final int louis_ttd_EN_US_MATHTEXT = 2131689598;
		public static final int louis_ttd_EO_G1 = 2131689599;
		public static final int louis_ttd_EO_G1_X_SYSTEM = 2131689600;
		public static final int louis_ttd_ES_G1 = 2131689601;
		public static final int louis_ttd_ET = 2131689602;
		public static final int louis_ttd_ETHIO_G1 = 2131689603;
		public static final int louis_ttd_FI1 = 2131689604;
		public static final int louis_ttd_FI2 = 2131689605;
		public static final int louis_ttd_FI_FI = 2131689606;
		public static final int louis_ttd_FI_FI_8DOT = 2131689607;
		public static final int louis_ttd_FR_2007 = 2131689608;
		public static final int louis_ttd_FR_BFU_G2 = 2131689609;
		public static final int louis_ttd_FR_CA_G2 = 2131689610;
		public static final int louis_ttd_FR_FR_G2 = 2131689611;
		public static final int louis_ttd_GA_G2 = 2131689612;
		public static final int louis_ttd_GD = 2131689613;
		public static final int louis_ttd_GON = 2131689614;
		public static final int louis_ttd_GR_BB = 2131689615;
		public static final int louis_ttd_HAW_US_G1 = 2131689616;
		public static final int louis_ttd_HE = 2131689617;
		public static final int louis_ttd_HI_IN_G1 = 2131689618;
		public static final int louis_ttd_HR = 2131689619;
		public static final int louis_ttd_HU_HU_COMP8 = 2131689620;
		public static final int louis_ttd_HU_HU_G1 = 2131689621;
		public static final int louis_ttd_HY = 2131689622;
		public static final int louis_ttd_IS = 2131689623;
		public static final int louis_ttd_IU_CA_G1 = 2131689624;
		public static final int louis_ttd_KOK = 2131689625;
		public static final int louis_ttd_KO_2006_G1 = 2131689626;
		public static final int louis_ttd_KO_2006_G2 = 2131689627;
		public static final int louis_ttd_KO_G1 = 2131689628;
		public static final int louis_ttd_KO_G2 = 2131689629;
		public static final int louis_ttd_KRU = 2131689630;
		public static final int louis_ttd_LT = 2131689631;
		public static final int louis_ttd_MAO_NZ_G1 = 2131689632;
		public static final int louis_ttd_MARBURG = 2131689633;
		public static final int louis_ttd_MARBURG_EDIT = 2131689634;
		public static final int louis_ttd_MT = 2131689635;
		public static final int louis_ttd_MUN = 2131689636;
		public static final int louis_ttd_MWR = 2131689637;
		public static final int louis_ttd_NE = 2131689638;
		public static final int louis_ttd_NEMETH = 2131689639;
		public static final int louis_ttd_NEMETH_EDIT = 2131689640;
		public static final int louis_ttd_NL_BE_G1 = 2131689641;
		public static final int louis_ttd_NL_NL_G1 = 2131689642;
		public static final int louis_ttd_NO_NO = 2131689643;
		public static final int louis_ttd_NO_NO_G1 = 2131689644;
		public static final int louis_ttd_NO_NO_G2 = 2131689645;
		public static final int louis_ttd_NO_NO_G3 = 2131689646;
		public static final int louis_ttd_NO_NO_GENERIC = 2131689647;
		public static final int louis_ttd_PI = 2131689648;
		public static final int louis_ttd_PL_PL_COMP8 = 2131689649;
		public static final int louis_ttd_PT_PT_COMP8 = 2131689650;
		public static final int louis_ttd_PT_PT_G2 = 2131689651;
		public static final int louis_ttd_RO = 2131689652;
		public static final int louis_ttd_RU = 2131689653;
		public static final int louis_ttd_RU_COMPBRL = 2131689654;
		public static final int louis_ttd_RU_LITBRL = 2131689655;
		public static final int louis_ttd_SE_SE = 2131689656;
		public static final int louis_ttd_SL_SI_COMP8 = 2131689657;
		public static final int louis_ttd_SOT_ZA_G1 = 2131689658;
		public static final int louis_ttd_SPACES = 2131689659;
		public static final int louis_ttd_SR_G1 = 2131689660;
		public static final int louis_ttd_SV_1989 = 2131689661;
		public static final int louis_ttd_SV_1996 = 2131689662;
		public static final int louis_ttd_TA = 2131689663;
		public static final int louis_ttd_TA_TA_G1 = 2131689664;
		public static final int louis_ttd_TR = 2131689665;
		public static final int louis_ttd_TSN_ZA_G1 = 2131689666;
		public static final int louis_ttd_UEBC_G2 = 2131689667;
		public static final int louis_ttd_UKMATHS = 2131689668;
		public static final int louis_ttd_UKMATHS_EDIT = 2131689669;
		public static final int louis_ttd_VI = 2131689670;
		public static final int louis_ttd_VI_G1 = 2131689671;
		public static final int louis_ttd_WISKUNDE = 2131689672;
		public static final int louis_ttd_ZH_HK = 2131689673;
		public static final int louis_ttd_ZH_TW = 2131689674;
	}
}
