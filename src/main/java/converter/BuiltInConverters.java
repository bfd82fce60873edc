/*
 * Supplies fallback converters for raw bodies and strings. Each factory method matches one type
 * and returns a shared stateless singleton, or null when it offers nothing for that type. Response
 * bodies are either buffered and closed or passed through for streaming, Void responses are closed
 * and discarded, and request bodies and strings pass through unchanged.
 */
package converter;

import converter.http.Streaming;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/** Built-in converters. */
final class BuiltInConverters extends Converter.Factory {
  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
      Retrofit retrofit) {
    // This is an exact class comparison, so a subclass or any other type gets no converter here,
    // unlike the assignability check used for request bodies.
    if (type == ResponseBody.class) {
      // With Streaming present the live body is returned and the caller must close it; otherwise
      // the body is read into a buffered copy.
      return Utils.isAnnotationPresent(annotations, Streaming.class)
          ? StreamingResponseConverter.INSTANCE
          : BufferedResponseConverter.INSTANCE;
    }
    if (type == Void.class) {
      return VoidResponseConverter.INSTANCE;
    }
    return null;
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type,
      Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
    // Checks the raw type, so any RequestBody subclass or a parameterized form of it matches.
    if (RequestBody.class.isAssignableFrom(Utils.getRawType(type))) {
      return RequestBodyIdentityConverter.INSTANCE;
    }
    return null;
  }

  @Override
  public Converter<?, String> stringConverter(Type type, Annotation[] annotations,
      Retrofit retrofit) {
    if (type == String.class) {
      return StringIdentityConverter.INSTANCE;
    }
    return null;
  }

  static final class ToStringConverter implements Converter<Object, String> {
    static final ToStringConverter INSTANCE = new ToStringConverter();

    @Override public String convert(Object value) throws IOException {
      // A null value throws NullPointerException.
      return value.toString();
    }
  }

  static final class BufferedResponseConverter implements Converter<ResponseBody, ResponseBody> {
    static final BufferedResponseConverter INSTANCE = new BufferedResponseConverter();

    @Override public ResponseBody convert(ResponseBody value) throws IOException {
      // The finally block closes the original whether buffering succeeds or throws; the returned
      // body is the one Utils.buffer produced.
      try {
        return Utils.buffer(value);
      } finally {
        value.close();
      }
    }
  }

  static final class StreamingResponseConverter implements Converter<ResponseBody, ResponseBody> {
    static final StreamingResponseConverter INSTANCE = new StreamingResponseConverter();

    @Override public ResponseBody convert(ResponseBody value) throws IOException {
      return value;
    }
  }

  static final class RequestBodyIdentityConverter implements Converter<RequestBody, RequestBody> {
    static final RequestBodyIdentityConverter INSTANCE = new RequestBodyIdentityConverter();

    @Override public RequestBody convert(RequestBody value) throws IOException {
      return value;
    }
  }

  static final class VoidResponseConverter implements Converter<ResponseBody, Void> {
    static final VoidResponseConverter INSTANCE = new VoidResponseConverter();

    @Override public Void convert(ResponseBody value) throws IOException {
      // Closing releases the response, and null is the only value a Void can hold.
      value.close();
      return null;
    }
  }

  static final class StringIdentityConverter implements Converter<String, String> {
    static final StringIdentityConverter INSTANCE = new StringIdentityConverter();

    @Override public String convert(String value) throws IOException {
      return value;
    }
  }
}
