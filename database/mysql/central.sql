-- Central base (default schema of the connection): tables the code names without a base prefix
create table DOSSIER (
  Dossier_Id INT DEFAULT 0,
  Raison_Sociale VARCHAR(255) DEFAULT '',
  Adresse VARCHAR(255) DEFAULT '',
  Comp_Adresse VARCHAR(255) DEFAULT '',
  Code_Postal VARCHAR(255) DEFAULT '',
  Ville VARCHAR(255) DEFAULT '',
  Telephone VARCHAR(255) DEFAULT '',
  Fax VARCHAR(255) DEFAULT '',
  Email VARCHAR(255) DEFAULT '',
  Site_Web VARCHAR(255) DEFAULT '',
  Num_SIRET VARCHAR(255) DEFAULT '',
  Type_Societe VARCHAR(255) DEFAULT '',
  Montant_Capital DOUBLE DEFAULT 0,
  Num_TVA_Intra VARCHAR(255) DEFAULT '',
  Ville_RCS VARCHAR(255) DEFAULT '',
  Monnaie_Tenue VARCHAR(255) DEFAULT '',
  PRIMARY KEY (Dossier_Id));
create table PARAM_DOSSIER (
  Dossier_Id INT DEFAULT 0,
  Prefixe_Facture VARCHAR(255) DEFAULT '',
  Prefixe_Avoir VARCHAR(255) DEFAULT '',
  Com_Fact VARCHAR(1000) DEFAULT '',
  Logo_Adr INT DEFAULT 0,
  Imprimer_Adr_Liv INT DEFAULT 0,
  Imp_LCR INT DEFAULT 0,
  Numero_Compte_Clients VARCHAR(255) DEFAULT '',
  Numero_Compte_Fournisseurs VARCHAR(255) DEFAULT '',
  Numero_Compte_Regul_VE VARCHAR(255) DEFAULT '',
  Numero_Compte_Regul_AC VARCHAR(255) DEFAULT '',
  Numero_Compte_Achat_UE VARCHAR(255) DEFAULT '',
  Numero_Compte_Achat_I VARCHAR(255) DEFAULT '',
  Numero_Compte_Escompte_AC VARCHAR(255) DEFAULT '',
  Numero_Compte_Port_AC VARCHAR(255) DEFAULT '',
  Type_Calcul_Stock INT DEFAULT 0,
  Niveau_Obligation_Intro INT DEFAULT 0,
  Code_Regime_Intro INT DEFAULT 0,
  Nature_Transaction_Intro VARCHAR(255) DEFAULT '',
  Conditions_Liv_Intro VARCHAR(255) DEFAULT '',
  Mode_Transport_Intro INT DEFAULT 0,
  Niveau_Obligation_Expe INT DEFAULT 0,
  Code_Regime_Expe INT DEFAULT 0,
  Nature_Transaction_Expe VARCHAR(255) DEFAULT '',
  Conditions_Liv_Expe VARCHAR(255) DEFAULT '',
  Mode_Transport_Expe INT DEFAULT 0,
  PRIMARY KEY (Dossier_Id));
create table EXERCICE (
  Dossier_Id INT DEFAULT 0,
  Num_Exercice INT DEFAULT 0,
  Nom_Base VARCHAR(255) DEFAULT '',
  Debut_Exercice BIGINT DEFAULT 0,
  Fin_Exercice BIGINT DEFAULT 0,
  PRIMARY KEY (Nom_Base),
  KEY (Dossier_Id, Num_Exercice));
create table PAYS (
  Code_Pays VARCHAR(255) DEFAULT '',
  Nom_FR VARCHAR(255) DEFAULT '',
  Zone_UE INT DEFAULT 0,
  Type_Pays VARCHAR(255) DEFAULT '',
  PRIMARY KEY (Code_Pays));
create table CIVILITE (
  Civ_Id INT DEFAULT 0,
  Civ_Courte VARCHAR(255) DEFAULT '',
  PRIMARY KEY (Civ_Id));
create table UTILISATEUR (
  Utilisateur_Id INT DEFAULT 0,
  Login VARCHAR(255) DEFAULT '',
  Prenom VARCHAR(255) DEFAULT '',
  Nom VARCHAR(255) DEFAULT '',
  PRIMARY KEY (Utilisateur_Id));
create table NOMENCLATURE_NC8 (
  Code_NC8 VARCHAR(255) DEFAULT '',
  Libelle VARCHAR(255) DEFAULT '',
  PRIMARY KEY (Code_NC8));
create table PLAN_COMPTABLE (
  Code_Plan INT DEFAULT 0,
  Num_Classe INT DEFAULT 0,
  Lib_Classe VARCHAR(255) DEFAULT '',
  Niveau INT DEFAULT 0,
  Code INT DEFAULT 0,
  PRIMARY KEY (Code_Plan, Code));
insert into PLAN_COMPTABLE (Code_Plan, Num_Classe, Lib_Classe, Niveau, Code) values (1, 1, 'Comptes de capitaux', 1, 1);
insert into PLAN_COMPTABLE (Code_Plan, Num_Classe, Lib_Classe, Niveau, Code) values (1, 2, 'Comptes d''immobilisations', 1, 2);
insert into PLAN_COMPTABLE (Code_Plan, Num_Classe, Lib_Classe, Niveau, Code) values (1, 3, 'Comptes de stocks et en-cours', 1, 3);
insert into PLAN_COMPTABLE (Code_Plan, Num_Classe, Lib_Classe, Niveau, Code) values (1, 4, 'Comptes de tiers', 1, 4);
insert into PLAN_COMPTABLE (Code_Plan, Num_Classe, Lib_Classe, Niveau, Code) values (1, 5, 'Comptes financiers', 1, 5);
insert into PLAN_COMPTABLE (Code_Plan, Num_Classe, Lib_Classe, Niveau, Code) values (1, 6, 'Comptes de charges', 1, 6);
insert into PLAN_COMPTABLE (Code_Plan, Num_Classe, Lib_Classe, Niveau, Code) values (1, 7, 'Comptes de produits', 1, 7);
