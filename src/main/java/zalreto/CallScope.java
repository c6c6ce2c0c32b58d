/*
 * Names three call scopes: MY, TEAM and COMPANY.
 */
package zalreto;

public enum CallScope {
    MY, TEAM, COMPANY
}
