-- Stand-in for the platform's role permission detail table: only the columns the module's SQL uses.
CREATE TABLE IF NOT EXISTS T_PERM_ROLEPERMDETIAL (
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(100)
);
