package androidx.coordinatorlayout;

public final class R {

	private R() {
	}

	public static final class attr {
		public static int coordinatorLayoutStyle = 2130968921;
		public static int keylines = 2130969237;
		public static int layout_anchor = 2130969250;
		public static int layout_anchorGravity = 2130969251;
		public static int layout_behavior = 2130969252;
		public static int layout_dodgeInsetEdges = 2130969301;
		public static int layout_insetEdge = 2130969311;
		public static int layout_keyline = 2130969312;
		public static int statusBarBackground = 2130969679;

		private attr() {
		}
	}

	public static final class id {
		public static int bottom = 2131296379;
		public static int end = 2131296484;
		public static int left = 2131296563;
		public static int none = 2131296657;
		public static int right = 2131296732;
		public static int start = 2131296795;
		public static int top = 2131296853;

		private id() {
		}
	}

	public static final class style {
		public static int Widget_Support_CoordinatorLayout = 2131887260;

		private style() {
		}
	}

	public static final class styleable {
		public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
		public static int CoordinatorLayout_Layout_layout_anchor = 1;
		public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
		public static int CoordinatorLayout_Layout_layout_behavior = 3;
		public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
		public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
		public static int CoordinatorLayout_Layout_layout_keyline = 6;
		public static int CoordinatorLayout_keylines = 0;
		public static int CoordinatorLayout_statusBarBackground = 1;
		public static int[] CoordinatorLayout = {
			2130969237, 2130969679
		};
		public static int[] CoordinatorLayout_Layout = {
			16842931, 2130969250, 2130969251, 2130969252, 2130969301, 2130969311,
			2130969312
		};

		private styleable() {
		}
	}
}
