/*
 * Holds one PDF layout choice and turns it into the codes the PDF request needs. LayoutType picks
 * the layout. MapScale lists the selectable scales with ids, display names and API codes, and
 * limits which scales are permitted by tour length. getMapScaleCode, getLayoutCode and
 * getBlocksCode each switch on the layout type, and only the full-screen map uses the scale set
 * through setMapScale.
 */
package de.mirorix.share;

import de.mirorix.community.Property;

public class PdfLayoutOptions
{
	public enum LayoutType
	{
		COMPLETE_TOUR, TOUR_MAP, FULLSCREEN_MAP, FOLDED_MAP
	}

	public enum MapScale
	{
		SCALE_1_25000(1, "1 : 25 000", "s25k"),
		SCALE_1_50000(2, "1 : 50 000", "s50k"),
		SCALE_1_100000(3, "1 : 100 000", "s100k"),
		SCALE_1_250000(4, "1 : 250 000", "s250k"),
		SCALE_1_500000(5, "1 : 500 000", "s500k");

		private int mId;
		private String mFriendlyName;
		private String mApiCode;

		private MapScale(int id, String friendlyName, String apiCode)
		{
			mId = id;
			mFriendlyName = friendlyName;
			mApiCode = apiCode;
		}

		public int getId()
		{
			return mId;
		}

		public String getFriendlyName()
		{
			return mFriendlyName;
		}

		/**
		 * Each limit is double the previous one (46500, 93000, 186000), and a tour longer than the
		 * limit rules out that scale. 1:250 000 and 1:500 000 are allowed for every length.
		 */
		public boolean isAllowed(int tourLength)
		{
			boolean allowed = true;
			switch (this)
			{
			case SCALE_1_25000:
				if (tourLength > 46500)
				{
					allowed = false;
				}
				break;
			case SCALE_1_50000:
				if (tourLength > 93000)
				{
					allowed = false;
				}
				break;
			case SCALE_1_100000:
				if (tourLength > 186000)
				{
					allowed = false;
				}
			default:
				break;
			}
			return allowed;
		}

		public String getApiCode()
		{
			return mApiCode;
		}

		/**
		 * The root Property has id 0, which no scale uses because scale ids run from 1 to 5; its
		 * children follow declaration order.
		 */
		public static Property getAllowedMapScales(int tourLength)
		{
			Property result = new Property(0, "root");
			for (MapScale scale : values())
			{
				if (scale.isAllowed(tourLength))
				{
					result.addChild(new Property(scale.getId(), scale.getFriendlyName()));
				}
			}
			return result;
		}

		public static MapScale getById(int id)
		{
			for (MapScale scale : values())
			{
				if (scale.getId() == id)
				{
					return scale;
				}
			}
			// Unknown ids fall back to the finest scale.
			return SCALE_1_25000;
		}

		public static MapScale getMinimumScale(int tourLength)
		{
			// Returns the finest allowed scale. A length of 50000 exceeds 46500 but not 93000,
			// giving SCALE_1_50000; any length above 186000 ends at SCALE_1_250000.
			return SCALE_1_25000.isAllowed(tourLength) ? SCALE_1_25000
					: SCALE_1_50000.isAllowed(tourLength) ? SCALE_1_50000
							: SCALE_1_100000.isAllowed(tourLength) ? SCALE_1_100000 : SCALE_1_250000;
		}
	}

	private LayoutType mLayoutType;

	private boolean mIncludePictures;

	private MapScale mMapScale;

	public PdfLayoutOptions(LayoutType layoutType)
	{
		mLayoutType = layoutType;
	}

	public void includePictures(boolean value)
	{
		mIncludePictures = value;
	}

	public void setMapScale(MapScale value)
	{
		mMapScale = value;
	}

	public String getMapScaleCode(int tourLength)
	{
		String code;

		switch (mLayoutType)
		{
		case FULLSCREEN_MAP:
			// Needs setMapScale to have been called for this layout, since mMapScale is otherwise
			// null.
			code = mMapScale.getApiCode();
			break;
		case COMPLETE_TOUR:
		case TOUR_MAP:
		case FOLDED_MAP:
		default:
			code = MapScale.getMinimumScale(tourLength).getApiCode();
			break;
		}

		return code;
	}

	public String getLayoutCode()
	{
		String code;

		switch (mLayoutType)
		{
		case FOLDED_MAP:
			code = "pocketTour";
			break;
		case COMPLETE_TOUR:
		case TOUR_MAP:
		case FULLSCREEN_MAP:
		default:
			code = "tour";
			break;
		}

		return code;
	}

	public String getBlocksCode()
	{
		String blocks = null;
		switch (mLayoutType)
		{
		case COMPLETE_TOUR:
			blocks = "hardfacts,map,mapDetail,detail,comments,pois";
			if (mIncludePictures)
			{
				// Pictures and legend are added only for the complete tour; the other layouts
				// ignore includePictures.
				blocks += ",pics,legend";
			}
			break;
		case TOUR_MAP:
			blocks = "hardfacts,map";
			break;
		case FULLSCREEN_MAP:
			blocks = "mapDetail";
			break;
		case FOLDED_MAP:
			blocks = "pocket,foldingInstruction";
			break;
		default:
			break;
		}
		return blocks;
	}

}
