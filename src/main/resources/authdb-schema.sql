-- 鉴权插件的数据表
create table if not exists authUnit (
    unitId varchar(32) primary key,
    unitName varchar(100),
    parentUnitId varchar(32),
    unitStatus int,
    unitCode varchar(50)
);

create table if not exists authGroup (
    groupId varchar(32) primary key,
    groupName varchar(100),
    unitId varchar(32),
    groupStatus int
);

create table if not exists authRole (
    roleId varchar(32) primary key,
    roleName varchar(100),
    roleStatus int,
    roleLevel int
);

create table if not exists authRoleFunction (
    roleId varchar(32),
    functionId varchar(64)
);

create table if not exists authUser (
    userId varchar(32) primary key,
    userName varchar(100),
    userPassword varchar(64),
    userStatus int,
    userValiddate timestamp,
    userExpiredate timestamp,
    userIp bigint,
    userMac varchar(200),
    userTheme varchar(50),
    unitId varchar(32),
    userMobile varchar(50),
    userEmail varchar(100),
    userIdcard varchar(32),
    userType int,
    userLevel int,
    userLoginTimes int,
    userLoginTime timestamp,
    userLoginIp bigint,
    userSex varchar(10),
    userBirthday date
);

create table if not exists authUserRole (
    userId varchar(32),
    roleId varchar(32)
);

create table if not exists authUserGroup (
    userId varchar(32),
    groupId varchar(32),
    groupType int
);
