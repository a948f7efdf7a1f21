package pt.xd.xdmapi.networkutils

import pt.xd.xdmapi.entities.myxd.DigitalPaymentTaxData
import pt.xd.xdmapi.entities.myxd.MyXDCredentials
import pt.xd.xdmapi.entities.myxd.MyXDLogin
import pt.xd.xdmapi.entities.myxd.MyXDMobileId

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Communicates with the SVCs at the backend to add, update and match mobile credentials
 */
interface XDSvcApi {
    /**
     * Call the test SVC
     * @return MyXDCredentials
     */
    @GET(TEST_SVC_PATH)
    fun getHello(): Call<MyXDCredentials>

    /**
     * Call the SVC that will return the list of mobile credentials that matches the posted login information
     * @param log Object containing the username and password encrypted with the public key located on the backend.
     * @return list of MyXDCredentials
     */
    @POST(MOBILE_CREDENTIALS_MATCH_PATH)
    fun matchCredentials(@Body log: MyXDLogin): Call<Collection<MyXDCredentials>>

    /**
     * Call the SVC that will add the MyXDCredentials to the application database
     * @param mobileCredentials  the MyXDCredentials containing the title, username and password encrypted with the public key located on the backend.
     *
     * @return status
     */
    @POST("/myxdcredentials")
    fun addCredentials(@Body mobileCredentials: MyXDCredentials): Call<Void>

    /**
     * Call the SVC that will update the MyXDCredentials located in the URL Path with the body parameters
     * @param mobileCredentials  the MyXDCredentials containing the title, username and password encrypted with the public key located on the backend.
     *
     * @return status
     */
    @PUT("/myxdcredentials/{credentialid}/")
    fun updateCredentials(
        @Path("credentialid") mobileCredentialsiD: String,
        @Body mobileCredentials: MyXDCredentials
    ): Call<Void>

    /**
     * Call the SVC that will return the MyXDMobileId containing the configuration information according to the specified id
     *
     * @param id The id of the MyXDMobileId to return.
     *
     * @return mobileid
     */
    @GET("/mobileconfig/{id}/")
    fun getConfiguration(@Path(ID_PARAMETER) id: String?): Call<MyXDMobileId>

    /**
     * Call the SVC that will add the MyXDMobileId to the application database
     * @param mobileid  the MyXDMobileId containing all the fields of the mobileid to add.
     *
     * @return Status
     */
    @POST("/mobileconfig")
    fun addConfiguration(@Body mobileid: MyXDMobileId): Call<Void>

    /**
     * Call the SVC that will return the Digital Payment Tax according to the specified VAT number
     *
     * @param licenseNumber The VAT number associated with the restaurant or company.
     *
     * @return tax
     */
    @GET("/digitalpaymenttax/{licenseNumber}/")
    fun getDigitalPaymentTax(@Path("licenseNumber") licenseNumber: String?): Call<DigitalPaymentTaxData>

    /**
     * Retrofit annotation values must be compile-time constants, so these stay const val.
     */
    companion object {
        const val PASSWORD_PARAMETER: String = "password"
        const val USERNAME_PARAMETER: String = "username"
        // Paths start with "/", so Retrofit resolves them against the host root and ignores any
        // path in the base URL.
        const val TOKEN_PATH: String = "/oauth/token"
        const val TEST_SVC_PATH: String = "/hello"
        const val MOBILE_CREDENTIAL_SVC_PATH: String = "/myxdcredentials"
        const val MOBILE_CONFIGURATION_SVC_PATH: String = "/mobileconfig"
        // Resolves to "/myxdcredentials/match".
        const val MOBILE_CREDENTIALS_MATCH_PATH: String =
            MOBILE_CREDENTIAL_SVC_PATH + "/match"
        const val MOBILE_DIGITAL_PAYMENT_TAX: String = "/digitalpaymenttax"
        const val LICENCE_SVC_PATH: String = "/licence"
        // Resolves to "/licence/search/findByVatNumber".
        const val LICENCE_VAT_NUMBER_SEARCH_PATH: String = LICENCE_SVC_PATH + "/search/findByVatNumber"
        // Must match the "{id}" placeholder in getConfiguration's path. Otherwise Retrofit throws
        // IllegalArgumentException when it parses that method.
        const val ID_PARAMETER: String = "id"
    }
}
