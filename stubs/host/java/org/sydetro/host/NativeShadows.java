/*
 * Stand-in for the native half of the app: Robolectric shadows of every native method that
 * org.sydetro.lib declares. Each hands its call to NativeHost, which records and prints it;
 * LBHelper.nativeGetResourcePath answers NativeHost.s_resourcePath. Registered for every run in
 * robolectric.properties.
 */
package org.sydetro.host;

import org.sydetro.lib.LBAccelerometer;
import org.sydetro.lib.LBCamera;
import org.sydetro.lib.LBHelper;
import org.sydetro.lib.LBVideoView;
import org.sydetro.lib.bookshelf.aws.dto.DTOProgress;
import org.sydetro.lib.bookshelf.aws.storage.S3Client;
import org.sydetro.lib.bookshelf.aws.web.WebServiceController;
import org.sydetro.lib.jni.LBAnalyticsJni;
import org.sydetro.lib.jni.LBAppiraterJni;
import org.sydetro.lib.jni.LBDownloadControllerJni;
import org.sydetro.lib.jni.LBInAppPurchaseJni;
import org.sydetro.lib.jni.LBNetworkStatusJni;
import org.sydetro.lib.jni.LBProductHandlerJni;
import org.sydetro.lib.jni.LBResourceManagerJni;
import org.sydetro.lib.jni.LBWSProductJni;
import org.sydetro.lib.jni.LBWSPromocodeJni;
import org.sydetro.lib.jni.LBWSVersionJni;
import org.sydetro.lib.jni.WSUserControllerJni;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every shadow only records its call and returns, so nothing reaches native code and the void ones
 * change no app state. nativeGetResourcePath returns whatever s_resourcePath holds when it is
 * called. ShadowLBVideoView extends Robolectric's ShadowTextureView, so LBVideoView's inherited
 * TextureView methods keep that shadow's behaviour while its own native methods are recorded.
 */
public class NativeShadows {

	@Implements(value = LBHelper.class, isInAndroidSdk = false)
	public static class ShadowLBHelper {
		@Implementation
		protected static void nativeSetEditTextDialogResult(byte[] p_bytes) { NativeHost.record(LBHelper.class, "nativeSetEditTextDialogResult", p_bytes); }

		@Implementation
		protected static void nativeSetApkPath(String p_apkPath) { NativeHost.record(LBHelper.class, "nativeSetApkPath", p_apkPath); }

		@Implementation
		protected static void nativeSetExternalAssetPath(String p_assetPath) { NativeHost.record(LBHelper.class, "nativeSetExternalAssetPath", p_assetPath); }

		@Implementation
		protected static String nativeGetResourcePath() { NativeHost.record(LBHelper.class, "nativeGetResourcePath"); return NativeHost.s_resourcePath; }

		@Implementation
		protected static void nativeHandleBackPressed() { NativeHost.record(LBHelper.class, "nativeHandleBackPressed"); }

		@Implementation
		protected static void nativeMoveOpenGLLayer(int p_diff) { NativeHost.record(LBHelper.class, "nativeMoveOpenGLLayer", p_diff); }
	}

	@Implements(value = LBCamera.class, isInAndroidSdk = false)
	public static class ShadowLBCamera {
		@Implementation
		protected static void nativeDidFinishPickingMedia(int p_rotationAngle) { NativeHost.record(LBCamera.class, "nativeDidFinishPickingMedia", p_rotationAngle); }

		@Implementation
		protected static void nativeSetSavedFilePath(String p_filePath) { NativeHost.record(LBCamera.class, "nativeSetSavedFilePath", p_filePath); }
	}

	@Implements(value = LBVideoView.class, isInAndroidSdk = false)
	public static class ShadowLBVideoView extends org.robolectric.shadows.ShadowTextureView {
		@Implementation
		protected static void nativeDidFinishPlayback(long p_viewAddr) { NativeHost.record(LBVideoView.class, "nativeDidFinishPlayback", p_viewAddr); }

		@Implementation
		protected static void nativeHideVideoScreenshot(long p_videoAddr) { NativeHost.record(LBVideoView.class, "nativeHideVideoScreenshot", p_videoAddr); }

		@Implementation
		protected static void nativeShowVideoScreenshot(int p_width, int p_height, byte[] p_pixels, long p_videoAddr) { NativeHost.record(LBVideoView.class, "nativeShowVideoScreenshot", p_width, p_height, p_pixels, p_videoAddr); }
	}

	@Implements(value = WebServiceController.class, isInAndroidSdk = false)
	public static class ShadowWebServiceController {
		@Implementation
		protected static void callbackOnSSLPeerUnverifiedException() { NativeHost.record(WebServiceController.class, "callbackOnSSLPeerUnverifiedException"); }

		@Implementation
		protected static void callbackOnBSVersionInvalid() { NativeHost.record(WebServiceController.class, "callbackOnBSVersionInvalid"); }
	}

	@Implements(value = WSUserControllerJni.class, isInAndroidSdk = false)
	public static class ShadowWSUserControllerJni {
		@Implementation
		protected static void nativeChangePasswordFail(String p_error) { NativeHost.record(WSUserControllerJni.class, "nativeChangePasswordFail", p_error); }

		@Implementation
		protected static void nativeChangePasswordSuccess() { NativeHost.record(WSUserControllerJni.class, "nativeChangePasswordSuccess"); }

		@Implementation
		protected static void nativeForgotPasswordFail(String p_error) { NativeHost.record(WSUserControllerJni.class, "nativeForgotPasswordFail", p_error); }

		@Implementation
		protected static void nativeForgotPasswordSuccess() { NativeHost.record(WSUserControllerJni.class, "nativeForgotPasswordSuccess"); }

		@Implementation
		protected static void nativeLoginFail(String p_error) { NativeHost.record(WSUserControllerJni.class, "nativeLoginFail", p_error); }

		@Implementation
		protected static void nativeLoginSuccess(String p_hashId, String p_sessionId, boolean p_companyProducts) { NativeHost.record(WSUserControllerJni.class, "nativeLoginSuccess", p_hashId, p_sessionId, p_companyProducts); }

		@Implementation
		protected static void nativeRegisterUserFail(String p_error) { NativeHost.record(WSUserControllerJni.class, "nativeRegisterUserFail", p_error); }

		@Implementation
		protected static void nativeRegisterUserSuccess(String p_hashId) { NativeHost.record(WSUserControllerJni.class, "nativeRegisterUserSuccess", p_hashId); }

		@Implementation
		protected static void nativeSyncBooksFail(String p_error) { NativeHost.record(WSUserControllerJni.class, "nativeSyncBooksFail", p_error); }

		@Implementation
		protected static void nativeSyncBooksSuccess(String p_success) { NativeHost.record(WSUserControllerJni.class, "nativeSyncBooksSuccess", p_success); }
	}

	@Implements(value = LBWSPromocodeJni.class, isInAndroidSdk = false)
	public static class ShadowLBWSPromocodeJni {
		@Implementation
		protected static void callbackRedeemPromocodeSuccess(String p_success) { NativeHost.record(LBWSPromocodeJni.class, "callbackRedeemPromocodeSuccess", p_success); }

		@Implementation
		protected static void callbackRedeemPromocode(String p_success) { NativeHost.record(LBWSPromocodeJni.class, "callbackRedeemPromocode", p_success); }

		@Implementation
		protected static void callbackRedeemPromocodeFailed(String p_error) { NativeHost.record(LBWSPromocodeJni.class, "callbackRedeemPromocodeFailed", p_error); }
	}

	@Implements(value = LBProductHandlerJni.class, isInAndroidSdk = false)
	public static class ShadowLBProductHandlerJni {
		@Implementation
		protected static void onUninstallOK() { NativeHost.record(LBProductHandlerJni.class, "onUninstallOK"); }
	}

	@Implements(value = LBResourceManagerJni.class, isInAndroidSdk = false)
	public static class ShadowLBResourceManagerJni {
		@Implementation
		protected static void callbackOnDownloadListError(String p_requestId) { NativeHost.record(LBResourceManagerJni.class, "callbackOnDownloadListError", p_requestId); }

		@Implementation
		protected static void callbackOnDownloadListSuccessfullyRequested(String p_requestId, String p_s3Folder, S3Client.S3ObjectMetadataStruct[] p_metadata) { NativeHost.record(LBResourceManagerJni.class, "callbackOnDownloadListSuccessfullyRequested", p_requestId, p_s3Folder, p_metadata); }
	}

	@Implements(value = LBInAppPurchaseJni.class, isInAndroidSdk = false)
	public static class ShadowLBInAppPurchaseJni {
		@Implementation
		protected static void onPurchaseSuccess(String p_productId, String p_orderId, String p_receipt) { NativeHost.record(LBInAppPurchaseJni.class, "onPurchaseSuccess", p_productId, p_orderId, p_receipt); }

		@Implementation
		protected static void onPurchaseFailed() { NativeHost.record(LBInAppPurchaseJni.class, "onPurchaseFailed"); }

		@Implementation
		protected static void onProductsRestored(String p_ids, boolean p_restored) { NativeHost.record(LBInAppPurchaseJni.class, "onProductsRestored", p_ids, p_restored); }

		@Implementation
		protected static void nativeOnProductRequested(String p_appleId, float p_price) { NativeHost.record(LBInAppPurchaseJni.class, "nativeOnProductRequested", p_appleId, p_price); }

		@Implementation
		protected static void nativeEmitProductListChanged() { NativeHost.record(LBInAppPurchaseJni.class, "nativeEmitProductListChanged"); }
	}

	@Implements(value = LBWSVersionJni.class, isInAndroidSdk = false)
	public static class ShadowLBWSVersionJni {
		@Implementation
		protected static void callbackValidatedVersion(boolean p_valid, boolean p_forced) { NativeHost.record(LBWSVersionJni.class, "callbackValidatedVersion", p_valid, p_forced); }
	}

	@Implements(value = LBAnalyticsJni.class, isInAndroidSdk = false)
	public static class ShadowLBAnalyticsJni {
		@Implementation
		protected static void callbackSuccessfullySentUserUsageData(String p_guid) { NativeHost.record(LBAnalyticsJni.class, "callbackSuccessfullySentUserUsageData", p_guid); }

		@Implementation
		protected static void callbackSuccessfullySentUserRevenueData(String p_guid) { NativeHost.record(LBAnalyticsJni.class, "callbackSuccessfullySentUserRevenueData", p_guid); }

		@Implementation
		protected static void callbackOnErrorContactingServer(String p_guid) { NativeHost.record(LBAnalyticsJni.class, "callbackOnErrorContactingServer", p_guid); }
	}

	@Implements(value = LBWSProductJni.class, isInAndroidSdk = false)
	public static class ShadowLBWSProductJni {
		@Implementation
		protected static void callbackGetProductList(String p_productList, boolean p_isChildCall, boolean p_forceCacheRegeneration) { NativeHost.record(LBWSProductJni.class, "callbackGetProductList", p_productList, p_isChildCall, p_forceCacheRegeneration); }

		@Implementation
		protected static void callbackGetProductDetails(String p_productData, boolean p_isChildCall, boolean p_forceCacheRegeneration) { NativeHost.record(LBWSProductJni.class, "callbackGetProductDetails", p_productData, p_isChildCall, p_forceCacheRegeneration); }

		@Implementation
		protected static void callbackPriceFromStore(String p_productId, float p_price) { NativeHost.record(LBWSProductJni.class, "callbackPriceFromStore", p_productId, p_price); }

		@Implementation
		protected static void callbackPriceFromStoreNotFound(String p_productId) { NativeHost.record(LBWSProductJni.class, "callbackPriceFromStoreNotFound", p_productId); }
	}

	@Implements(value = LBDownloadControllerJni.class, isInAndroidSdk = false)
	public static class ShadowLBDownloadControllerJni {
		@Implementation
		protected static void doEmitDownloadStarted(DTOProgress p_dtoProgress) { NativeHost.record(LBDownloadControllerJni.class, "doEmitDownloadStarted", p_dtoProgress); }

		@Implementation
		protected static void doEmitDownloadFinished(DTOProgress p_dtoProgress) { NativeHost.record(LBDownloadControllerJni.class, "doEmitDownloadFinished", p_dtoProgress); }

		@Implementation
		protected static void doEmitDownloadError(DTOProgress p_dtoProgress) { NativeHost.record(LBDownloadControllerJni.class, "doEmitDownloadError", p_dtoProgress); }

		@Implementation
		protected static void doEmitDownloadWaitingInQueueToStart(DTOProgress p_dtoProgress) { NativeHost.record(LBDownloadControllerJni.class, "doEmitDownloadWaitingInQueueToStart", p_dtoProgress); }

		@Implementation
		protected static void doEmitDownloadProgress(DTOProgress p_dtoProgress) { NativeHost.record(LBDownloadControllerJni.class, "doEmitDownloadProgress", p_dtoProgress); }

		@Implementation
		protected static void doEmitRetryRequest(DTOProgress p_dtoProgress) { NativeHost.record(LBDownloadControllerJni.class, "doEmitRetryRequest", p_dtoProgress); }

		@Implementation
		protected static void doEmitConnectionWeaknessChanged(boolean p_weak) { NativeHost.record(LBDownloadControllerJni.class, "doEmitConnectionWeaknessChanged", p_weak); }

		@Implementation
		protected static void doEmitConnectionWeaknessMonitoringFinished() { NativeHost.record(LBDownloadControllerJni.class, "doEmitConnectionWeaknessMonitoringFinished"); }

		@Implementation
		protected static void doEmitInternetConnectivityChanged(boolean p_connected) { NativeHost.record(LBDownloadControllerJni.class, "doEmitInternetConnectivityChanged", p_connected); }
	}

	@Implements(value = LBAppiraterJni.class, isInAndroidSdk = false)
	public static class ShadowLBAppiraterJni {
		@Implementation
		protected static void nativeClickedRateApp() { NativeHost.record(LBAppiraterJni.class, "nativeClickedRateApp"); }
	}

	@Implements(value = LBNetworkStatusJni.class, isInAndroidSdk = false)
	public static class ShadowLBNetworkStatusJni {
		@Implementation
		protected static void nativeReachabilityChanged(boolean p_arg) { NativeHost.record(LBNetworkStatusJni.class, "nativeReachabilityChanged", p_arg); }
	}

	@Implements(value = LBAccelerometer.class, isInAndroidSdk = false)
	public static class ShadowLBAccelerometer {
		@Implementation
		protected static void onSensorChanged(float p_x, float p_y, float p_z, long p_timestamp) { NativeHost.record(LBAccelerometer.class, "onSensorChanged", p_x, p_y, p_z, p_timestamp); }
	}
}
