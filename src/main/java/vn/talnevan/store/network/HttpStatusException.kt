package vn.talnevan.store.network

/** HTTP error status; 502/503/504 count as network failures in offline classification. */
class HttpStatusException(val httpCode: Int) : Exception("HTTP $httpCode")
