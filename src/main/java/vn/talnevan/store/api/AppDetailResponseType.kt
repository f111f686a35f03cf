package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken

/**
 * `ApiResponse<AppDetail>` TypeToken for [GetAppDetailLoader].
 */
internal class AppDetailResponseType :
    TypeToken<StoreApi.ApiResponse<StoreApi.AppDetail>>()
