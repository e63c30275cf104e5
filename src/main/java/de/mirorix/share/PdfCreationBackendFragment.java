/*
 * Builds the DownloadManager request that fetches a generated PDF for one tour. Tour id, title and
 * length come from the fragment arguments in onCreate, and the language and project come from the
 * API settings. The layout choices come from a PdfLayoutOptions handed in through setOptions.
 * createDownloadRequest assembles the query URL through createPdfRequest and appendOption, adds
 * headers, and names the target file in the public Downloads folder through createFilename.
 * setOptions must be called before createDownloadRequest, because both helpers dereference
 * mOptions.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

public class PdfCreationBackendFragment extends SherlockFragment
{

	private String mTourId;

	private String mTourTitle;

	private int mTourLength;

	private ApiSettings mSettings;

	private PdfLayoutOptions mOptions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the tour fields and the options set through setOptions
		// across configuration changes.
		setRetainInstance(true);
		mTourId = getArguments().getString("TOURID");
		mTourTitle = getArguments().getString("TOURTITLE");
		mTourLength = getArguments().getInt("TOURLENGTH");
		mSettings = AppProperties.getApiSettings();
	}

	public void setOptions(PdfLayoutOptions options)
	{
		mOptions = options;
	}

	public DownloadManager.Request createDownloadRequest()
	{
		// Headers
		String requestString = createPdfRequest();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestString));
		request.addRequestHeader("Content-Type", "application/pdf");
		request.addRequestHeader("Accept", "application/pdf");
		request.addRequestHeader("User-Agent",
				OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
		request.setDescription(MyApplication.getAppContext().getString(R.string.app_name));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				createFilename());
		return request;
	}

	private String createFilename()
	{
		// Strips path-unsafe characters and punctuation, turns spaces into hyphens, then collapses
		// hyphen runs: "Hike - Peak" becomes "Hike---Peak" and then "Hike-Peak".
		String filebasename = mTourTitle.replaceAll("[/\\\\?*<>|]", "").replace(":", "")
				.replace(",", "").replace(".", "")
				.replace("\"", "").replace("'", "").replace(" ", "-").replace("---", "-")
				.replace("--", "-");

		// Gives a name such as Hike-Peak-tour-<language>.pdf, where the layout code is pocketTour
		// for folded maps and tour otherwise.
		return filebasename + "-" + mOptions.getLayoutCode() + "-" + mSettings.getLanguage()
				+ ".pdf";
	}

	private String createPdfRequest()
	{
		// Each value is joined verbatim with no URL encoding, giving a query like
		// ...generatePdf?requestType=result&scale=s50k&ids=... The scale code depends on both the
		// layout type and the tour length.
		String request = MyApplication.getPdfHostUrl() + "generatePdf?requestType=result";
		request = appendOption(request, "scale", mOptions.getMapScaleCode(mTourLength));
		request = appendOption(request, "ids", mTourId);
		request = appendOption(request, "layout", mOptions.getLayoutCode());
		request = appendOption(request, "maptype", "summer");
		request = appendOption(request, "workplace", mSettings.getProjectId());
		request = appendOption(request, "blocks", mOptions.getBlocksCode());
		request = appendOption(request, "language", mSettings.getLanguage());
		request = appendOption(request, "fallback", mSettings.getLanguageFallback() ? "true" : "false");

		Log.i(getClass(), "Loading PDF: " + request);
		return request;
	}

	private String appendOption(String request, String optionName, String value)
	{
		return request + "&" + optionName + "=" + value;
	}

}
