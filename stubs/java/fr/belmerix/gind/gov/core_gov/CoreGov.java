// Stand-in for the platform's governance service port type (core_gov): only its graph query.
package fr.belmerix.gind.gov.core_gov;

public interface CoreGov {

    GJaxbQueryResponse query(GJaxbQuery parameters);
}
