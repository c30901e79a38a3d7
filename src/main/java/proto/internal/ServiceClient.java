/*
 * Holds client settings that the nested Builder collects and the constructor fixes: a normalized
 * root URL and service path, an application name, a serializer made from the builder's transport
 * and initializer, and a retry policy. The normalizers guarantee that getBaseUrl can join the root
 * URL and service path by plain concatenation. Each request passes through onRequest, which
 * forwards it to the request factory when one is set.
 */
package proto.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceClient {

  private static final Logger LOGGER = Logger.getLogger(ServiceClient.class.getName());
  private final String applicationName;
  private final RequestFactory requestFactory;
  private final String rootUrl;
  private final String servicePath;
  private final Serializer serializer;
  private final RetryPolicy retryPolicy;

  protected ServiceClient(Builder builder) {
    this.requestFactory = builder.requestFactory;
    // The builder already normalized these values, and normalizing again returns the same string:
    // "api/" stays "api/" and "v1/" stays "v1/".
    this.rootUrl = normalizeRootUrl(builder.rootUrl);
    this.servicePath = normalizeServicePath(builder.servicePath);
    String appName = builder.applicationName;
    // A missing user agent only logs a warning; construction still continues.
    if (Strings.isNullOrEmpty(builder.userAgent)) {
      String message = "";
      LOGGER.logp(Level.WARNING, "com.google.api.client.googleapis.services.AbstractGoogleClient", "<init>", message);
    }

    this.applicationName = appName;
    HttpRequestInitializer hri = builder.initializer;
    this.serializer = null == hri ? builder.transport.createSerializer(null) : builder.transport.createSerializer(hri);
    // The retry policy is taken from the builder's clock field as given, without checks.
    this.retryPolicy = builder.clock;
  }

  static String normalizeRootUrl(String rootUrl) {
    Preconditions.checkNotNull(rootUrl, "root URL cannot be null.");
    // Guarantees a trailing slash, so "api" becomes "api/".
    if (!rootUrl.endsWith("/")) {
      rootUrl = String.valueOf(rootUrl).concat("/");
    }

    return rootUrl;
  }

  static String normalizeServicePath(String servicePath) {
    Preconditions.checkNotNull(servicePath, "service path cannot be null");
    // "/" becomes "", and any other single character is rejected. Longer paths gain a trailing
    // slash first and then lose one leading slash, so "/v1" becomes "/v1/" and then "v1/". An
    // empty path stays "".
    if (servicePath.length() == 1) {
      Preconditions.checkArgument("/".equals(servicePath), "service path must equal \"/\" if it is of length 1.");
      servicePath = "";
    } else if (servicePath.length() > 0) {
      if (!servicePath.endsWith("/")) {
        servicePath = String.valueOf(servicePath).concat("/");
      }

      if (servicePath.startsWith("/")) {
        servicePath = servicePath.substring(1);
      }
    }

    return servicePath;
  }

  protected void onRequest(ClientRequest<?> request) {
    // With no request factory set, requests pass through untouched.
    if (this.requestFactory != null) {
      this.requestFactory.handle(request);
    }

  }

  public final String getBaseUrl() {
    // The root ends with "/" and the path is empty or has no leading slash, so "api/" and "v1/"
    // give "api/v1/".
    return String.valueOf(this.rootUrl).concat(String.valueOf(this.servicePath));
  }

  public final String getApplicationName() {
    return this.applicationName;
  }

  public final Serializer getSerializer() {
    return this.serializer;
  }

  public RetryPolicy getRetryPolicy() {
    return this.retryPolicy;
  }

  public static class Builder {
    final HttpTransport transport;
    RequestFactory requestFactory;
    final RetryPolicy clock;
    String rootUrl;
    String servicePath;
    String applicationName;
    HttpRequestInitializer initializer;
    String userAgent;

    protected Builder(HttpTransport transport, String rootUrl, String servicePath, RetryPolicy clock, HttpRequestInitializer requestInitializer) {
      // Only the transport is checked for null here. The clock and initializer may be null, and a
      // null initializer is passed on to createSerializer as null.
      this.transport = Preconditions.checkNotNull(transport);
      this.clock = clock;
      this.setRootUrl(rootUrl);
      this.setServicePath(servicePath);
      this.initializer = requestInitializer;
    }

    public Builder setRequestFactory(RequestFactory requestFactory) {
      this.requestFactory = requestFactory;
      return this;
    }

    public Builder setRootUrl(String rootUrl) {
      this.rootUrl = ServiceClient.normalizeRootUrl(rootUrl);
      return this;
    }

    public Builder setServicePath(String servicePath) {
      this.servicePath = ServiceClient.normalizeServicePath(servicePath);
      return this;
    }

    public Builder setApplicationName(String applicationName) {
      this.applicationName = applicationName;
      return this;
    }

    public Builder setUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

  }
}
