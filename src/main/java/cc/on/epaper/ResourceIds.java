/*
 * Holds fixed integer tables grouped by name inside the nested Styleable class. Each group is an
 * int array plus int constants named Group_attr that give a position within that array, so
 * ActionBar[ActionBar_title] is ActionBar[4], the fifth entry. Nothing is computed here, and
 * reordering an array means renumbering its index constants.
 */
package cc.on.epaper;

public final class ResourceIds {
	public static final class Styleable {
		/**
		 * A one-entry array, so its only index constant is 0.
		 */
		public static final int[] AbsSpinner = { 0x7F020011 };
		public static final int AbsSpinner_entries = 0;
		
		/**
		 * Six entries with indices 0 to 5, each constant matching its position in the listed
		 * order.
		 */
		public static final int[] ActionBar = { 0x7F020008, 0x7F020009, 0x7F02005F, 0x7F02006B, 0x7F020076, 0x7F020078 };
		public static final int ActionBar_dividerDrawable = 0;
		public static final int ActionBar_dividerWidth = 1;
		public static final int ActionBar_homeDrawable = 2;
		public static final int ActionBar_maxItems = 3;
		public static final int ActionBar_title = 4;
		public static final int ActionBar_type = 5;
		
		/**
		 * Three entries: defaultSrc 0, inDensity 1, url 2.
		 */
		public static final int[] AsyncImageView = { 0x7F020007, 0x7F020062, 0x7F02007A };
		public static final int AsyncImageView_defaultSrc = 0;
		public static final int AsyncImageView_inDensity = 1;
		public static final int AsyncImageView_url = 2;
		
		/**
		 * Index constants are not in listed order here: ColorStateListItem_alpha is 2, the last
		 * entry, while the android_ ones are 1 and 0.
		 */
		public static final int[] ColorStateListItem = { 0x010101A5, 0x0101031F, 0x7F020001 };
		public static final int ColorStateListItem_alpha = 2;
		public static final int ColorStateListItem_android_alpha = 1;
		public static final int ColorStateListItem_android_color = 0;
		
		/**
		 * Two entries: keylines 0, statusBarBackground 1.
		 */
		public static final int[] CoordinatorLayout = { 0x7F020064, 0x7F020070 };
		public static final int CoordinatorLayout_keylines = 0;
		public static final int CoordinatorLayout_statusBarBackground = 1;
		
		/**
		 * Seven entries with indices 0 to 6; the constants are listed alphabetically and that
		 * matches array order.
		 */
		public static final int[] CoordinatorLayout_Layout = { 0x010100B3, 0x7F020065, 0x7F020066, 0x7F020067, 0x7F020068, 0x7F020069, 0x7F02006A };
		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
		public static final int CoordinatorLayout_Layout_layout_anchor = 1;
		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
		public static final int CoordinatorLayout_Layout_layout_behavior = 3;
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
		public static final int CoordinatorLayout_Layout_layout_keyline = 6;
		
		/**
		 * Empty array with no index constants, so it offers no positions to read; the same holds
		 * for LongTextItem and SeparatorItem.
		 */
		public static final int[] DescriptionItem = { };
		
		public static final int[] DrawableItem = { 0x7F02000E };
		public static final int DrawableItem_drawable = 0;
		
		/**
		 * Six entries whose values rise in steps of one, indexed 0 to 5 in the listed order.
		 */
		public static final int[] FontFamily = { 0x7F020013, 0x7F020014, 0x7F020015, 0x7F020016, 0x7F020017, 0x7F020018 };
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		
		/**
		 * Ten entries in ascending numeric order; the index constants follow that order, not the
		 * alphabetical order they are listed in, e.g. android_fontStyle is 2 and
		 * android_fontWeight is 1.
		 */
		public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053F, 0x0101056F, 0x01010570, 0x7F020012, 0x7F020019, 0x7F02001A, 0x7F02001B, 0x7F020077 };
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontVariationSettings = 4;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;
		
		/**
		 * Four entries, indexed 0 to 3 as listed.
		 */
		public static final int[] Gallery = { 0x7F020002, 0x7F02005E, 0x7F02006F, 0x7F020079 };
		public static final int Gallery_animationDuration = 0;
		public static final int Gallery_gravity = 1;
		public static final int Gallery_spacing = 2;
		public static final int Gallery_unselectedAlpha = 3;
		
		/**
		 * Twelve entries; the constants are again listed alphabetically, so their numbers jump
		 * around: startColor 0, endColor 1, centerColor 7, endY 11.
		 */
		public static final int[] GradientColor = { 0x0101019D, 0x0101019E, 0x010101A1, 0x010101A2, 0x010101A3, 0x010101A4, 0x01010201, 0x0101020B, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
		public static final int GradientColor_android_centerColor = 7;
		public static final int GradientColor_android_centerX = 3;
		public static final int GradientColor_android_centerY = 4;
		public static final int GradientColor_android_endColor = 1;
		public static final int GradientColor_android_endX = 10;
		public static final int GradientColor_android_endY = 11;
		public static final int GradientColor_android_gradientRadius = 5;
		public static final int GradientColor_android_startColor = 0;
		public static final int GradientColor_android_startX = 8;
		public static final int GradientColor_android_startY = 9;
		public static final int GradientColor_android_tileMode = 6;
		public static final int GradientColor_android_type = 2;
		
		/**
		 * Entry 0 equals ColorStateListItem's entry 0, and both are named android_color.
		 */
		public static final int[] GradientColorItem = { 0x010101A5, 0x01010514 };
		public static final int GradientColorItem_android_color = 0;
		public static final int GradientColorItem_android_offset = 1;
		
		public static final int[] Item = { 0x7F020010 };
		public static final int Item_enabled = 0;
		
		public static final int[] LoadingImageView = { 0x7F020004, 0x7F020060, 0x7F020061 };
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		
		public static final int[] LongTextItem = { };
		
		/**
		 * Its last entry, index 5 for gravity, holds the same value as Gallery's entry at index 1,
		 * also named gravity.
		 */
		public static final int[] PageIndicator = { 0x7F020000, 0x7F02000A, 0x7F02000B, 0x7F02000C, 0x7F02000D, 0x7F02005E };
		public static final int PageIndicator_activeDot = 0;
		public static final int PageIndicator_dotCount = 1;
		public static final int PageIndicator_dotDrawable = 2;
		public static final int PageIndicator_dotSpacing = 3;
		public static final int PageIndicator_dotType = 4;
		public static final int PageIndicator_gravity = 5;
		
		public static final int[] ProgressItem = { 0x7F020063 };
		public static final int ProgressItem_isInProgress = 0;
		
		/**
		 * Both entries repeat ActionBar's first two, with the same names dividerDrawable and
		 * dividerWidth at 0 and 1.
		 */
		public static final int[] SegmentedBar = { 0x7F020008, 0x7F020009 };
		public static final int SegmentedBar_dividerDrawable = 0;
		public static final int SegmentedBar_dividerWidth = 1;
		
		public static final int[] SegmentedHost = { 0x7F02006D, 0x7F02006E };
		public static final int SegmentedHost_segmentedBar = 0;
		public static final int SegmentedHost_segmentedContentView = 1;
		
		public static final int[] SeparatorItem = { };
		
		/**
		 * Three entries indexed 0 to 2 for buttonSize, colorScheme and scopeUris.
		 */
		public static final int[] SignInButton = { 0x7F020003, 0x7F020005, 0x7F02006C };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		
		public static final int[] SubtextItem = { 0x7F020071 };
		public static final int SubtextItem_subtext = 0;
		
		public static final int[] SubtitleItem = { 0x7F020072 };
		public static final int SubtitleItem_subtitle = 0;
		
		/**
		 * Single-entry tables like this one, SubtextItem and SubtitleItem each have one constant,
		 * 0.
		 */
		public static final int[] TextItem = { 0x7F020073 };
		public static final int TextItem_text = 0;
		
		public static final int[] Theme = { 0x7F02000F, 0x7F02001C, 0x7F02001D };
		public static final int Theme_dropdownListPreferredItemHeight = 0;
		public static final int Theme_galleryItemBackground = 1;
		public static final int Theme_galleryStyle = 2;
		
		/**
		 * Two entries: thumbnail is 0 and thumbnailURL is 1.
		 */
		public static final int[] ThumbnailItem = { 0x7F020074, 0x7F020075 };
		public static final int ThumbnailItem_thumbnail = 0;
		public static final int ThumbnailItem_thumbnailURL = 1;
	}
}
