/*
 * Carries the Gson generic type used to parse popup responses.
 */
package vn.talnevan.store.api

import com.google.gson.reflect.TypeToken

internal class PopupsTypeToken : TypeToken<StoreApi.ApiResponse<List<StoreApi.StorePopupData>>>()
