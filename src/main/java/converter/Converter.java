package converter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Convert objects to and from their representation as HTTP bodies.
 */
public interface Converter<F, T> {
  /**
   * May throw IOException, for example while reading a response body.
   */
  T convert(F value) throws IOException;

  /**
   * Creates {@link Converter} instances based on a type and target usage.
   */
  abstract class Factory {
    /** Returns a {@link Converter} for converting an HTTP response body to {@code type}. */
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
        Retrofit retrofit) {
      // The default declines every type; subclasses override only the conversions they support.
      return null;
    }

    /** Returns a {@link Converter} for converting {@code type} to an HTTP request body. */
    public Converter<?, RequestBody> requestBodyConverter(Type type,
        Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
      // Null means this factory cannot build a request body for the type.
      return null;
    }

    /** Returns a {@link Converter} for converting {@code type} to a String. */
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations,
        Retrofit retrofit) {
      // Null means no String conversion is offered for the type.
      return null;
    }
  }
}
