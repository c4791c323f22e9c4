/*
 * Looks up firmware and pairing data for a wearable in two HTTP steps. A lookup XML file is
 * fetched and searched with XPath for the product id's URL, from which a ProductDB/v1/ base is
 * resolved; metadata.json under that base is then fetched and parsed into ProductMetadata. check
 * first reads the device's firmware revision, product id and authentication support, then wraps
 * the metadata in a FirmwareUpgradeResultImpl, while pairingInfo needs only a product id. Every
 * public call does blocking network work.
 */
package com.tellalin.wearable.firmwareupgrade;

import android.net.Uri;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.tellalin.wearable.services.wearablesensor.ProductInfo;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Utility to check if a new firmware update is available for a wearable.
 * <p>
 * The check requires a network connection.
 */
public abstract class FirmwareUpgrade
{
    private static final String TAG = FirmwareUpgrade.class.getSimpleName();
    private static final String LOOKUP_URL = "https://downloads.vendor.example/lookup.xml";
    /**
     * Setting this system property replaces the lookup file address; it is read anew on every
     * lookup.
     */
    public static final String LOOKUP_URL_PROPERTY = "com.tellalin.wearable.firmwareupgrade.lookupUrl";

    private static final String PRODUCT_QUERY = "//ROOT/PRODUCT[@PID='0x%X']/@URL";

    /**
     * Check if a new firmware update is available for the provided wearable device.
     *
     * @param device The device to check.
     * @return A result specifying if a new firmware update is available for the provided wearable device.
     * @throws IOException if the check could not be performed due to an error.
     */
    @WorkerThread
    public static FirmwareUpgradeResult check(@NonNull WearableDevice device) throws IOException
    {
        final String currentVersion = device.deviceInformation().firmwareRevision();

        // A missing revision or missing product info throws IllegalStateException, not
        // IOException, so callers catching only IOException will not catch it.
        if (currentVersion == null)
        {
            Log.w(TAG, "Could not read current firmware version");
            throw new IllegalStateException("Could not read current firmware version");
        }

        Log.d(TAG, "Device firmware version: " + currentVersion);

        final ProductInfo info = device.wearableDeviceInformation().productInfo();

        if (info == null)
        {
            Log.w(TAG, "Could not read product info");
            throw new IllegalStateException("Could not read product info");
        }

        final int generation = device.deviceProperties().authenticationSupported() ? 2 : 1;

        // Network work starts only after both device reads succeed.
        final ProductMetadata metadata = fetchMetadata(info.id());

        return new FirmwareUpgradeResultImpl(generation, currentVersion, metadata);
    }

    /**
     * Get product pairing information.
     *
     * @param productId The product id.
     * @return The pairing information for the specified product.
     * @throws IOException If the pairing information could not be found.
     * @see ProductInfo
     */
    @Nullable
    @WorkerThread
    public static PairingInfo pairingInfo(int productId) throws IOException
    {
        // Lookup and fetch failures surface as IOException; a null result only means the metadata
        // holds no pairing data.
        final ProductMetadata metadata = fetchMetadata(productId);
        return metadata.pairingInfo();
    }

    @WorkerThread
    private static ProductMetadata fetchMetadata(int productId) throws IOException
    {
        final URI baseUri = fetchBaseUri(productId);

        // A null base covers both a product missing from the lookup file and a lookup file that
        // could not be parsed, since parseLookup logs and swallows its errors.
        if (baseUri == null)
        {
            Log.w(TAG, "Could not get base uri for product " + productId);
            throw new IOException("Could not get base uri for product " + productId);
        }

        return fetchMetadata(baseUri);
    }

    @Nullable
    @WorkerThread
    private static URI fetchBaseUri(int productId) throws IOException
    {
        // The system property points the lookup at another server, such as one on this machine.
        final URL url = new URL(System.getProperty(LOOKUP_URL_PROPERTY, LOOKUP_URL));

        String urlString = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) url.openConnection();

            // getResponseCode sends the GET and waits; any status other than 200, even another
            // 2xx, throws HttpException.
            final int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new HttpException(responseCode, connection.getResponseMessage());
            }

            urlString = parseLookup(connection.getInputStream(), productId);
        }
        finally
        {
            // The connection is released in every case, also when the status check throws.
            if (connection != null)
                connection.disconnect();
        }

        if (urlString == null)
        {
            return null;
        }

        try
        {
            // Relative resolution drops the last path segment unless the URL ends in a slash: both
            // .../fw/ and .../fw/index become .../fw/ProductDB/v1/.
            return new URI(urlString).resolve("ProductDB/v1/");
        }
        catch (URISyntaxException e)
        {
            Log.w(TAG, "Could not build ProductDB base uri", e);
            return null;
        }
    }

    @WorkerThread
    private static String parseLookup(@NonNull InputStream inputStream, int productId)
    {
        final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);

        String url = null;

        try
        {
            final DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Never load external entities or DTDs referenced by the downloaded file
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            // Every failure from here on, from parser setup to XPath errors, is logged below and
            // turns into a null URL instead of an exception.
            final Document document = builder.parse(new BufferedInputStream(inputStream));

            url = runProductQuery(document, productId);

            if (url != null)
            {
                Log.d(TAG, "Product URL found: " + url);
            }
            else
            {
                Log.w(TAG, "Product update URL not found");
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Could not parse lookup file: ", e);
        }

        return url;
    }

    @Nullable
    private static String runProductQuery(@NonNull Document document, int productId) throws XPathExpressionException
    {
        String url = null;
        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpath.compile(String.format(Locale.US, PRODUCT_QUERY, productId));

        // NODE gives the first match in document order, here the URL attribute, whose node value
        // is its text; no matching product gives null.
        final Node node = (Node) expr.evaluate(document, XPathConstants.NODE);

        if (node != null)
            url = node.getNodeValue();

        return url;
    }

    @WorkerThread
    private static ProductMetadata fetchMetadata(@NonNull URI baseUri) throws IOException
    {
        // Because the base ends in a slash, metadata.json lands inside ProductDB/v1/.
        final URL url = baseUri.resolve("metadata.json").toURL();
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) url.openConnection();

            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new HttpException(responseCode, connection.getResponseMessage());
            }

            // The parser takes an android.net.Uri, so the same base is converted; the device's
            // current default locale is handed over with it.
            final Uri uri = Uri.parse(baseUri.toString());

            final Locale locale = Locale.getDefault();

            // Parsing runs inside the try, so the body is read before the finally disconnects.
            return parseProductMetadata(connection.getInputStream(), uri, locale);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static ProductMetadata parseProductMetadata(@NonNull InputStream inputStream,
                                                        @NonNull Uri baseUri, @NonNull Locale locale)
            throws IOException
    {
        // The body is decoded as UTF-8 whatever the platform default, and closing the reader when
        // parsing ends also closes the stream beneath it.
        try (final JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))))
        {
            return JsonProductMetadata.parse(reader, baseUri, locale);
        }
    }
}
