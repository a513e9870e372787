/*
 * Signs a parameter map. Entries are sorted by key, any "sign" key in any case and any null or
 * empty value are skipped, and the rest are joined as key=value&. Then secretKey=<key> is
 * appended, and the signature is Md5Util.md5 of that string, uppercased. For example, {b=2, a=1,
 * sign=x} gives "a=1&b=2&secretKey=K". The returned pair holds the signature and the full string,
 * secret included; the log line masks the secret.
 */
package com.sf.sdk.util;

import android.util.Pair;

import com.sf.sdk.common.log.Logger;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SignUtils {

    public static Pair<String, String> signParams(Map<String, String> map, String secretKey) {

        //将参数按键排序
        TreeMap<String, String> treeMap = new TreeMap<>(map);

        //遍历进行格式转换: arg=arg_value&
        StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = treeMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String value = entry.getValue();
            if ("sign".equalsIgnoreCase(entry.getKey()) || value == null || value.length() <= 0) {
                continue;
            }
            builder.append(entry.getKey()).append("=").append(value).append("&");
        }

        //不含密钥的参数串，仅用于日志
        String paramString = builder.toString();
        //拼接上key
        String signString = builder.append("secretKey").append("=").append(secretKey).toString();
        //进行Md5计算，返回Sign参数与签名字符串
        String sign = Md5Util.md5(signString).toUpperCase();
        Logger.i("SignUtils", "SignString: " + paramString + "secretKey=***; sign:" + sign);
        return new Pair<>(sign, signString);
    }
}
