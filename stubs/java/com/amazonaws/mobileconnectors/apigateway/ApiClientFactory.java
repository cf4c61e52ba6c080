/*
 * Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiClientFactory of the AWS Mobile SDK
 * API Gateway client (aws-android-sdk-apigateway-core, not served). It builds an implementation of
 * a client interface annotated with @Service, @Operation and @Parameter that sends each call as
 * the HTTP request the annotations describe, with the body and result as JSON (Gson), through
 * OkHttp. Unlike the SDK it does not sign requests with AWS credentials: getting them would call
 * AWS Cognito, so the credentials provider and region are accepted and not used.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiClientFactory {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient sHttpClient = new OkHttpClient();
    private static final Gson sGson = new Gson();

    private String mEndpoint;

    /**
     * Overrides the endpoint given by the interface's @Service.
     */
    public ApiClientFactory endpoint(String endpoint) {
        mEndpoint = endpoint;
        return this;
    }

    public ApiClientFactory region(String region) {
        return this;
    }

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        return this;
    }

    public <T> T build(Class<T> apiClass) {
        String endpoint = mEndpoint;
        if (endpoint == null || endpoint.isEmpty()) {
            Service service = apiClass.getAnnotation(Service.class);
            endpoint = service == null ? "" : service.endpoint();
        }
        Object client = Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                new Handler(apiClass.getSimpleName(), endpoint));
        return apiClass.cast(client);
    }

    private static final class Handler implements InvocationHandler {
        private final String mName;
        private final String mEndpoint;

        Handler(String name, String endpoint) {
            mName = name;
            // The paths begin with "/", so a trailing one here would double it.
            mEndpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return mName + "@" + mEndpoint;
                }
            }
            if ("execute".equals(method.getName()) && args != null && args.length == 1 && args[0] instanceof ApiRequest) {
                return executeRaw((ApiRequest) args[0]);
            }
            Operation operation = method.getAnnotation(Operation.class);
            if (operation == null) {
                throw new UnsupportedOperationException(method.getName() + " has no @Operation");
            }
            return executeOperation(operation, method, args == null ? new Object[0] : args);
        }

        private ApiResponse executeRaw(ApiRequest apiRequest) {
            String method = apiRequest.getHttpMethod().name();
            Request.Builder builder = new Request.Builder().url(mEndpoint + apiRequest.getPath());
            String contentType = "application/json";
            for (Map.Entry<String, String> header : apiRequest.getHeaders().entrySet()) {
                // OkHttp sets the length from the body itself.
                if ("Content-Length".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                    contentType = header.getValue();
                }
                builder.header(header.getKey(), header.getValue());
            }
            builder.method(method, bodyFor(method, apiRequest.getBody(), MediaType.parse(contentType)));
            try (Response response = sHttpClient.newCall(builder.build()).execute()) {
                // The body and headers of the response are dropped here, so this stub's
                // ApiResponse holds only the status code and reason phrase; the SDK's ApiResponse
                // also exposes the content and headers.
                return new ApiResponse(response.code(), response.message());
            } catch (IOException e) {
                throw new AmazonClientException("Unable to execute HTTP request: " + e, e);
            }
        }

        private Object executeOperation(Operation operation, Method method, Object[] args) {
            String path = operation.path();
            Map<String, String> query = new LinkedHashMap<>();
            Map<String, String> headers = new LinkedHashMap<>();
            Object body = null;
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < args.length; i++) {
                Parameter parameter = null;
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Parameter) {
                        parameter = (Parameter) annotation;
                    }
                }
                if (parameter == null) {
                    body = args[i];
                    continue;
                }
                if (args[i] == null) {
                    continue;
                }
                String value = String.valueOf(args[i]);
                switch (parameter.location()) {
                    case "path":
                        path = path.replace("{" + parameter.name() + "}", encodePathSegment(value));
                        break;
                    case "query":
                        query.put(parameter.name(), value);
                        break;
                    case "header":
                        headers.put(parameter.name(), value);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown parameter location " + parameter.location());
                }
            }

            HttpUrl url = HttpUrl.parse(mEndpoint + path);
            if (url == null) {
                throw new AmazonClientException("bad URL " + mEndpoint + path);
            }
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            String httpMethod = operation.method().toUpperCase();
            byte[] json = body == null ? null : sGson.toJson(body).getBytes(StandardCharsets.UTF_8);
            Request.Builder builder = new Request.Builder().url(urlBuilder.build())
                    .header("Accept", "application/json");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            builder.method(httpMethod, bodyFor(httpMethod, json, JSON));

            try (Response response = sHttpClient.newCall(builder.build()).execute()) {
                ResponseBody responseBody = response.body();
                String text = responseBody == null ? "" : responseBody.string();
                if (response.code() >= 300) {
                    AmazonServiceException e = new AmazonServiceException(text.isEmpty() ? response.message() : text);
                    e.setStatusCode(response.code());
                    e.setServiceName(mName);
                    throw e;
                }
                Type returnType = method.getGenericReturnType();
                if (returnType == void.class || returnType == Void.class || text.isEmpty()) {
                    return null;
                }
                return sGson.fromJson(text, returnType);
            } catch (IOException e) {
                throw new AmazonClientException("Unable to execute HTTP request: " + e, e);
            }
        }

        /**
         * GET and HEAD carry no body; the other methods get an empty one when none is given.
         */
        private static RequestBody bodyFor(String method, byte[] content, MediaType type) {
            if ("GET".equals(method) || "HEAD".equals(method)) {
                return null;
            }
            return RequestBody.create(content == null ? new byte[0] : content, type);
        }

        private static String encodePathSegment(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
