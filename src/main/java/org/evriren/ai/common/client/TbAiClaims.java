/*
 * String constants used as keys in token claims; the token factory stores the JSON-serialized
 * profile configuration under PROFILE_CONFIG. The Lombok-generated private no-args constructor
 * prevents instantiation, so the class only holds these values.
 */
package org.evriren.ai.common.client;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TbAiClaims {

  public static final String TOKEN_TYPE           = "tokenType";
  public static final String SHARED_TOKEN_TYPE    = "shared";
  public static final String USER_ID              = "userId";
  public static final String TENANT_ID            = "tenantId";
  public static final String EMAIL                = "email";
  public static final String ORIGIN               = "origin";
  public static final String CLIENT_ADDRESS       = "clientAddress";
  public static final String LICENSE_CUSTOMER_ID  = "licenseCustomerId";
  public static final String PROFILE_CONFIG       = "profileConfig";
  public static final String USAGE_PERIOD_START_TS = "usagePeriodStartTs";

}
