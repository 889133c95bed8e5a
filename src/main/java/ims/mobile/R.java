package ims.mobile;

public final class R {

	private R() {
	}

	public static final class drawable {
		public static int background_splash = 2131230820;

		public static int ic_exit = 2131230856;

		public static int ic_interview = 2131230860;

		public static int ic_interview_active = 2131230861;

		public static int ic_options = 2131230868;

		public static int ic_sync = 2131230870;

		public static int ic_sync_active = 2131230871;

		public static int list_activated_selector = 2131230877;

		public static int logo_cadas = 2131230879;

		public static int logo_cadas_small = 2131230880;

		public static int logo_main = 2131230881;

		public static int logo_main2 = 2131230882;

		public static int menu_border = 2131230893;

		public static int splash = 2131230934;

		public static int splash2 = 2131230935;

		private drawable() {
		}
	}


	public static final class id {

		public static int Lista = 2131296262;
		public static int imgIcon = 2131296469;

		public static int smallTxt = 2131296631;

		public static int start_list = 2131296652;

		public static int start_test = 2131296653;

		public static int toolbar_actionbar = 2131296704;

		public static int txt = 2131296716;
		public static int txtTitle = 2131296717;

		public static int version = 2131296723;

		private id() {
		}
	}

	public static final class layout {


		public static int menu = 2131492933;
		public static int menu_lower_bar = 2131492934;

		public static int old_splash = 2131492979;
		public static int row = 2131492981;
		public static int start_interview = 2131492987;
		public static int start_list_item = 2131492988;

		private layout() {
		}
	}

	public static final class string {
		public static int app_name_capi = 2131623963;

		private string() {
		}
	}

	public static final class style {
		public static int SplashTheme = 2131689780;

		private style() {
		}
	}
}
