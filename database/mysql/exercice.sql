-- Accounting-year base (EXERCICE.Nom_Base, cookie BaseExo)
create table ECRITURE (
  Num_Ecriture INT NOT NULL AUTO_INCREMENT,
  Code_Journal VARCHAR(255) DEFAULT '',
  Date_Ecriture BIGINT DEFAULT 0,
  Vide INT DEFAULT 0,
  Numero INT DEFAULT 0,
  PRIMARY KEY (Num_Ecriture),
  KEY (Code_Journal, Date_Ecriture));
create table OPERATION (
  Op_Id INT NOT NULL AUTO_INCREMENT,
  Num_Ecriture INT DEFAULT 0,
  Num_Ligne INT DEFAULT 0,
  Numero_Compte VARCHAR(255) DEFAULT '',
  Montant_D DOUBLE DEFAULT 0,
  Montant_C DOUBLE DEFAULT 0,
  Libelle VARCHAR(255) DEFAULT '',
  Num_Piece VARCHAR(255) DEFAULT '',
  Contrepartie VARCHAR(255) DEFAULT '',
  Type VARCHAR(255) DEFAULT '',
  Raccourci VARCHAR(255) DEFAULT '',
  Lettre VARCHAR(255) DEFAULT '',
  Date_Op BIGINT DEFAULT 0,
  Date_Echeance BIGINT DEFAULT 0,
  Pointage INT DEFAULT 0,
  PRIMARY KEY (Op_Id),
  KEY (Num_Ecriture),
  KEY (Numero_Compte));
create table SOLDE_COMPTE (
  Numero_Compte VARCHAR(255) DEFAULT '',
  Total_Debit DOUBLE DEFAULT 0,
  Total_Credit DOUBLE DEFAULT 0,
  Solde DOUBLE DEFAULT 0,
  PRIMARY KEY (Numero_Compte));
create table NB_OP_JOURNAUX (
  Code_Journal VARCHAR(255) DEFAULT '',
  Periode BIGINT DEFAULT 0,
  Nb_Op INT DEFAULT 0,
  PRIMARY KEY (Code_Journal, Periode));
