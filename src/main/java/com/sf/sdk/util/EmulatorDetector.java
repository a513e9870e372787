/*
 * Guesses whether the app runs on an emulator by OR-ing five separate heuristics: Build property
 * strings, an x86 ABI, Intel or AMD named in /proc/cpuinfo, a SIM operator name of "android", and
 * a missing Bluetooth feature. isEmulator short-circuits, so the later checks, including the shell
 * call through ShellUtils, run only when every earlier one returned false. Each check catches its
 * own exceptions and answers false on failure, so an error never marks a device as an emulator.
 */
package com.sf.sdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class EmulatorDetector {

    /**
     * 检测是否为模拟器环境
     * @param context 上下文
     * @return true: 是模拟器, false: 真实设备
     */
    public static boolean isEmulator(Context context) {
        // The cheap Build checks run first, and the check that starts a process comes third.
        return hasEmulatorBuildProps() ||
                hasX86Abi() ||
                hasIntelOrAmdCpu() ||
                hasAndroidSimName(context) ||
                lacksBluetoothFeature(context);
    }

    /**
     * 检查CPU ABI是否包含x86
     */
    private static boolean hasX86Abi() {
        // Only an exact "x86" entry matches, because List.contains uses equals; "x86_64" alone
        // does not count.
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("x86");
    }

    /**
     * 检查CPU是否为Intel或AMD
     */
    private static boolean hasIntelOrAmdCpu() {
        boolean flag = false;
        try {
            // Runs through sh without root and blocks until it exits. Output lines are joined with
            // no separator, which does not affect the substring search below.
            ShellUtils.CommandResult output = ShellUtils.execCommand("cat /proc/cpuinfo", false);
            if (!TextUtils.isEmpty(output.successMsg)) {
                String cpuInfo = output.successMsg.toLowerCase();
                flag = cpuInfo.contains("intel") || cpuInfo.contains("amd");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 检查是否缺少蓝牙功能
     */
    private static boolean lacksBluetoothFeature(Context context) {
        boolean hasBluetooth;
        try {
            hasBluetooth = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !hasBluetooth;
    }

    /**
     * 检查Build属性是否包含模拟器特征
     */
    private static boolean hasEmulatorBuildProps() {
        try {
            // 检查指纹
            String fingerprint = Build.FINGERPRINT;
            // startsWith("generic") is case-sensitive, while the other fingerprint tests lowercase
            // the string first.
            if (fingerprint.startsWith("generic")
                    || fingerprint.toLowerCase().contains("vbox")
                    || fingerprint.toLowerCase().contains("test-keys")
                    || fingerprint.toLowerCase().contains("android_x86")) {
                return true;
            }

            // 检查型号
            String model = Build.MODEL;
            if (model.contains("google_sdk")
                    || model.contains("Emulator")
                    || model.contains("Android SDK built for x86")) {
                return true;
            }

            // 检查制造商
            String manufacturer = Build.MANUFACTURER;
            // Build.DEVICE and Build.PRODUCT are tested in this group too, and any single match
            // returns true.
            if (manufacturer.contains("unknown")
                    || manufacturer.contains("Genymotion")
                    || Build.DEVICE.contains("generic")
                    || Build.PRODUCT.contains("google_sdk")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 检查SIM卡运营商名称是否为"Android"
     */
    private static boolean hasAndroidSimName(Context context) {
        try {
            // 获取系统服务
            TelephonyManager telephonyManager = ContextCompat.getSystemService(context, TelephonyManager.class);

            // 空值检查
            if (telephonyManager == null) return false;

            // 确保 operator name 不为空
            String operator = telephonyManager.getSimOperatorName();
            if (TextUtils.isEmpty(operator)) return false;

            // 忽略大小写比较
            return "android".equalsIgnoreCase(operator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
