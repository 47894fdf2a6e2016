/*
 * Uploads one local file to a URL as a multipart HTTP POST with the Apache HttpClient API and
 * returns the response body. The file goes in a part named "upfile", and the body is read as UTF-8
 * only when the status is 200. Any other status, or any exception while sending, gives an empty
 * string, and the exception's stack trace is printed. Each call creates its own client and shuts
 * down its connection manager at the end.
 */
package com.dorteren.cn31360.util;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CamUtil {
	
	/**以POST方式向指定URL上传文件 
	 * @param url
	 *            发送请求的URL
	 * @param filename
	 *            要上传的文件路径
	 * @return 所代表远程资源的响应结果
	 */  
	public static String PostFile(String url, String filename) 
	{  
		String result = "";
		HttpClient client = new DefaultHttpClient(); 
		HttpPost post = new HttpPost(url); 
		MultipartEntity entity = new MultipartEntity(); 
		File file = new File(filename);  
		FileBody fileBody = new FileBody(file);            	
		entity.addPart("upfile", fileBody);            		
		post.setEntity(entity); 
		try { 
            // 发送请求并等待响应
            HttpResponse response = client.execute(post); 

            // 若状态码为200 ok
            if (response.getStatusLine().getStatusCode() == 200) 
            {
                // 读返回数据
            	result = EntityUtils.toString(response.getEntity(), "utf-8");
            } 
     
        } catch (ClientProtocolException e) { 

            // All three catch blocks only print the trace and leave result as the empty string.
            e.printStackTrace(); 

        } catch (IOException e) { 
            e.printStackTrace(); 

        } catch (Exception e) { 
            e.printStackTrace(); 

        } finally {  
            // 释放连接
            try { 
                // Each call builds its own client, so shutting down its connection manager
                // releases that upload's connections and nothing is reused between calls.
                client.getConnectionManager().shutdown();
            } catch (Exception ignore) { 
            } 
        } 
		// An empty string comes back both for a failed upload and for a 200 reply with an empty
		// body.
		return result;
    }
	

}
