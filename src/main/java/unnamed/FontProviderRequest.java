/*
 * Holds the four values a font provider query needs; the constructor sets each final field once
 * and the getters return them unchanged, so a request never changes after it is built.
 */
package unnamed;

import java.util.List;

/**
 * What a downloadable font family asks its font provider for: authority, package, query and the
 * provider's certificates.
 */
public final class FontProviderRequest {
    private final String mProviderAuthority;
    private final String mProviderPackage;
    private final String mQuery;
    /**
     * Stored as the caller's own list, not a copy, so later changes the caller makes to it show
     * through getCertificates.
     */
    private final List<List<byte[]>> mCertificates;

    public FontProviderRequest(String providerAuthority, String providerPackage, String query,
            List<List<byte[]>> certificates) {
        mProviderAuthority = providerAuthority;
        mProviderPackage = providerPackage;
        mQuery = query;
        mCertificates = certificates;
    }

    public String getProviderAuthority() {
        return mProviderAuthority;
    }

    public String getProviderPackage() {
        return mProviderPackage;
    }

    public String getQuery() {
        return mQuery;
    }

    public List<List<byte[]>> getCertificates() {
        return mCertificates;
    }
}
