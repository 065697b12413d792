package app.market;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

public class MarketLauncher {

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which leaves packageInfo
     * null and gives false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null ? true : false;
    }

    /**
     * Returns {package, activity} for the first store package that has any activity on this
     * device, or null when none has one.
     */
    private static String[] findMarketTarget(Context context) {

        // Each entry is "package|activity" and is split on the pipe below; the first slot is
        // overwritten by the brand switch.
        String[] targets = new String[] {
                "com.huawei.appmarket|com.huawei.appmarket.service.externalapi.view.ThirdApiActivity",
                "com.huawei.appmarket|com.huawei.appmarket.service.externalapi.view.ThirdApiActivity",
                "com.xiaomi.market|com.xiaomi.market.ui.AppDetailActivity",
                "com.bbk.appstore|com.bbk.appstore.router.ui.jump.JumpActivity",
                "com.oppo.market|com.heytap.market.oaps.compatibility.WebBridgeCompatibleActivity",
                "com.meizu.mstore|com.meizu.flyme.appcenter.activitys.AppMainActivity",
                "com.lenovo.leos.appstore|com.lenovo.leos.appstore.activities.AppDetailActivity",
                "com.oneplus.market|com.oneplus.market.activity.ProductDetailActivity"
        };

        // The device brand's own store is tried first
        switch (Build.BRAND) {
            // Brand names are matched exactly as written, so "vivo" in another case falls through
            // and the list order stays unchanged.
            case "Huawei":
            case "HONOR" :
                targets[0] = "com.huawei.appmarket|com.huawei.appmarket.service.externalapi.view.ThirdApiActivity";
                break;

            case "Xiaomi" :
                targets[0] = "com.xiaomi.market|com.xiaomi.market.ui.AppDetailActivity";
                break;

            case "VIVO" :
                targets[0] = "com.bbk.appstore|com.bbk.appstore.router.ui.jump.JumpActivity";
                break;

            case "OPPO" :
                targets[0] = "com.oppo.market|com.heytap.market.oaps.compatibility.WebBridgeCompatibleActivity";
                break;

            case "Meizu" :
                targets[0] = "com.meizu.mstore|com.meizu.flyme.appcenter.activitys.AppMainActivity";
                break;

            case "Lenovo" :
                targets[0] = "com.lenovo.leos.appstore|com.lenovo.leos.appstore.activities.AppDetailActivity";
                break;

            case "OnePlus" :
                targets[0] = "com.oneplus.market|com.oneplus.market.activity.ProductDetailActivity";
                break;
        }

        // The bound 8 is the length of targets; a Xiaomi device, for example, tries Xiaomi first,
        // then Huawei, then Xiaomi again.
        for (int i = 0; i < 8; i++) {
            String str = targets[i];
            String[] strArr = str.split("\\|");
            if (hasMarketActivity(context, strArr[0])) {
                return strArr;
            }
        }

        return null;
    }

    /**
     * Looks up this app's own package through the package manager and returns null if the lookup
     * throws NameNotFoundException.
     */
    public static String getOwnPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void openMarketDetails(Context context, String packageName) {

        // An installed target with a launch intent is launched directly instead of showing its store page.
        if (isPackageInstalled(context, packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                context.startActivity(intent);
                return;
            }
        }

        // A null or empty target falls back to this app's own package for the store page.
        if (packageName == null || packageName.length() == 0) {
            packageName = getOwnPackageName(context);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));

        // 查找应用商城应用明细界面
        String[] marketTarget = findMarketTarget(context);

        if (marketTarget != null) {
            // Without a store match the intent stays implicit, and any activity that handles
            // market links may take it.
            intent.setClassName(marketTarget[0], marketTarget[1]);
        }

        // 能找到应用明细界面，直接跳转
        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            // The toast text means "no app store found".
            Toast.makeText(context, "没有找到应用商城", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("WrongConstant")
    public static boolean canResolveIntent(Context context, Intent intent) {
        // True when at least one activity accepts the intent, which keeps startActivity from
        // throwing ActivityNotFoundException.
        List resolveInfo = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.GET_ACTIVITIES);
        return resolveInfo.size() > 0;
    }

    public static boolean hasMarketActivity(Context context, String packageName) {
        // An intent that sets only a package matches any activity in that package, so this reports
        // whether the store package has activities.
        Intent marketIntent = new Intent().setPackage(packageName);
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(marketIntent, 32);
        return resolveInfo != null && resolveInfo.size() >= 1;
    }
}
