package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken for `ApiResponse<PaginatedApps>`, used by the all-apps query.
 */
internal class FetchAllAppsQueryType :
    TypeToken<StoreApi.ApiResponse<StoreApi.PaginatedApps>>()
