package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken

/**
 * `ApiResponse<PaginatedApps>` TypeToken for the paginated category-apps query.
 */
internal class CategoryAppsPageResponseType :
    TypeToken<StoreApi.ApiResponse<StoreApi.PaginatedApps>>()
