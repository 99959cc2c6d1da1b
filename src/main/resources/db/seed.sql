-- 其它模块维护的数据：首次启动（user 表为空）时写入。密码均为 123456
CREATE TABLE IF NOT EXISTS sys_union (id VARCHAR(32) PRIMARY KEY, unionname VARCHAR(100), unioncode VARCHAR(32));
CREATE TABLE IF NOT EXISTS sys_role_permission (roleCode VARCHAR(32), permission VARCHAR(100));
INSERT INTO sys_union VALUES ('gh1', '机关分工会', '01'), ('gh2', '教学分工会', '02');
INSERT INTO user (id, loginname, username, password, roles, mobile, sex, birthday, unionid, unionname, unitid, unitname) VALUES
('u_admin', 'admin', '管理员', SHA2('123456', 256), 'sysadmin', '13800000000', '男', '1980-01-01', 'gh1', '机关分工会', 'unit1', '办公室'),
('u_a06', 'a06', '工会干事', SHA2('123456', 256), 'A06', '13800000001', '女', '1985-01-01', 'gh1', '机关分工会', 'unit1', '办公室'),
('u_h04', 'h04', '分工会主席', SHA2('123456', 256), 'H04', '13800000002', '男', '1982-01-01', 'gh2', '教学分工会', 'unit2', '教务处'),
('u_user1', 'user1', '张三', SHA2('123456', 256), '', '13800000011', '女', '1990-05-01', 'gh1', '机关分工会', 'unit1', '办公室'),
('u_user2', 'user2', '李四', SHA2('123456', 256), '', '13800000012', '男', '1992-06-01', 'gh2', '教学分工会', 'unit2', '教务处');
INSERT INTO sys_dict (id, parentId, code, name) VALUES ('d_type', NULL, 'trainSignUpType', '培训活动类型'),
('d_type_px', 'd_type', 'px', '培训'), ('d_type_hd', 'd_type', 'hd', '文体活动');
INSERT INTO activity_user_scope (id, groupId, userId) VALUES ('s1', 'scope1', 'u_user1'), ('s2', 'scope1', 'u_user2');
INSERT INTO match_condition_structure (id, name) VALUES ('cnd_female', '女职工');
INSERT INTO match_condition (id, structureId, fieldName, operator, fieldValue, description) VALUES
('cnd_female_sex', 'cnd_female', 'sex', '=', '女', '仅限女职工报名');
INSERT INTO sys_role_permission (roleCode, permission) VALUES
('sysadmin', 'trainSingUp.manage.type'), ('sysadmin', 'trainSingUp.manage.activity'), ('sysadmin', 'trainSingUp.manage.activity.add'),
('sysadmin', 'trainSingUp.manage.apply'), ('sysadmin', 'trainSingUp.manage.activity.adjust'), ('sysadmin', 'trainSingUp.user.activity'),
('sysadmin', 'trainSingUp.statistics.activity'),
('A06', 'trainSingUp.manage.type'), ('A06', 'trainSingUp.manage.activity'), ('A06', 'trainSingUp.manage.activity.add'),
('A06', 'trainSingUp.manage.apply'), ('A06', 'trainSingUp.manage.activity.adjust'), ('A06', 'trainSingUp.user.activity'),
('A06', 'trainSingUp.statistics.activity'),
('H04', 'trainSingUp.manage.activity'), ('H04', 'trainSingUp.manage.activity.add'), ('H04', 'trainSingUp.manage.apply'),
('H04', 'trainSingUp.manage.activity.adjust'), ('H04', 'trainSingUp.user.activity'), ('H04', 'trainSingUp.statistics.activity');
