/*
 * Carries a user's id, tenant id, email and Authority list; Lombok generates getters, setters,
 * equals/hashCode, a builder, and both constructors.
 */
package org.evriren.ai.common.data.user;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserInfo {

    private UUID id;
    private UUID tenantId;
    private String email;

    /**
     * A list, so a user can hold several authorities.
     */
    private List<Authority> authorities;
}
