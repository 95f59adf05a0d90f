/*
 * Reads a URL's entire response as one UTF-8 string, because the \\A delimiter makes next() return
 * all input at once; an empty body and any IOException both give "".
 */
package com.cymebex.zomvip;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

public class HttpUtils {

    // GET 请求，返回内容；失败时返回空串
    public static String getHttpData(String url) {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
