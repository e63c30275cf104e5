// Content API stand-in: the services beside the content API that the app's sharing, PDF download
// and usage tracing reach: the Twitter service (TwitterApi), the PDF service (PdfApi) and the
// usage tracing host (TracingApi). ContentApi asks this first; it answers the paths of these
// services (POST as well as GET) and leaves every other path to ContentApi.
package contentapi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

final class SharingServices {

	private final TwitterApi mTwitter = new TwitterApi();
	private final PdfApi mPdf;
	private final TracingApi mTracing;

	SharingServices(ContentData data) {
		mPdf = new PdfApi(data);
		mTracing = new TracingApi(data);
	}

	/** The answer of the service that the request's path belongs to, or null if it belongs to none. */
	ContentApi.Answer answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String rawPath = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (TwitterApi.serves(rawPath)) {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			return mTwitter.answer(exchange, method, rawPath, rawQuery, body);
		}
		if (PdfApi.serves(rawPath)) {
			return mPdf.answer(method, ContentApi.query(rawQuery));
		}
		if (TracingApi.serves(rawPath)) {
			return mTracing.answer(method, ContentApi.query(rawQuery));
		}
		return null;
	}
}
